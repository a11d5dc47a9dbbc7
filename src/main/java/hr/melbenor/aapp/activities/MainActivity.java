package hr.melbenor.aapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.fragments.ActiveOffersFragment;
import hr.melbenor.aapp.fragments.LoginFragment;
import hr.melbenor.aapp.fragments.MapOffersFragment;
import hr.melbenor.aapp.fragments.NearActiveOffersFragment;
import hr.melbenor.aapp.fragments.UserInfoFragment;

/**
 * The main screen: four tabs (offers by category, near offers, map, log in or profile) over one
 * fragment container. Screens opened from a tab go on the back stack, so Back returns.
 */
public class MainActivity extends BaseActivity {

	private static final int[] TAB_IDS = { R.id.tab1View, R.id.tab2View, R.id.tab3View, R.id.tab4View };
	private static final int[] TAB_LABELS = { R.string.tab_offers, R.string.tab_near, R.string.tab_map, R.string.tab_login };
	private static final int PROFILE_TAB = 3;

	private View[] _tabs = new View[TAB_IDS.length];
	/**
	 * The list that a finished checkout named, shown once the screen is back.
	 */
	private String _buyTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int tab = i;
			_tabs[i] = findViewById(TAB_IDS[i]);
			((TextView) _tabs[i].findViewById(R.id.tabLabel)).setText(TAB_LABELS[i]);
			_tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(tab, null);
				}
			});
		}

		if (savedInstanceState == null) {
			selectTab(0, null);
		}
	}

	/**
	 * Shows the tab's first screen, or the given fragment in its place, after dropping the screens
	 * opened over the previous tab.
	 */
	private void selectTab(int tab, Fragment fragment) {
		for (int i = 0; i < _tabs.length; i++) {
			_tabs[i].setSelected(i == tab);
		}
		if (fragment == null) {
			fragment = createTabFragment(tab);
		}
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	private Fragment createTabFragment(int tab) {
		switch (tab) {
		case 1:
			return new NearActiveOffersFragment();
		case 2:
			return new MapOffersFragment();
		case PROFILE_TAB:
			return new LoginFragment();
		default:
			// A notification's _notificationOffersLoad reaches the offers tab once.
			ActiveOffersFragment fragment = new ActiveOffersFragment();
			fragment.setArguments(getIntent().getExtras());
			getIntent().removeExtra(MelbeNorConstant.EXTRA_NOTIFICATTION_OFFER_LOAD);
			return fragment;
		}
	}

	/**
	 * Shows the fragment over the current one; Back returns to it.
	 */
	public void addFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Takes the fragment now shown away.
	 */
	public void detachCurrentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.fragment_container);
		if (current != null) {
			fm.beginTransaction().remove(current).commit();
		}
	}

	/**
	 * A checkout, started here or from an offer's details, hands back which of the user's lists
	 * to show.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null && data.hasExtra(MelbeNorConstant.BUY_TARGET_EXTRA)) {
			_buyTarget = data.getStringExtra(MelbeNorConstant.BUY_TARGET_EXTRA);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (_buyTarget != null) {
			UserInfoFragment profile = new UserInfoFragment();
			selectTab(PROFILE_TAB, profile);
			getSupportFragmentManager().executePendingTransactions();
			if ("purchases".equals(_buyTarget)) {
				profile.loadPurchases();
			} else {
				profile.loadReservations();
			}
			_buyTarget = null;
		}
	}
}
