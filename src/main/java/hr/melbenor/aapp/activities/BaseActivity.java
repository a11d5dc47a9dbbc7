/*
 * Base for the app's screens. It installs a custom action bar with a logo and a back button, shows
 * or hides that button by activity type and visible fragment, and animates moves to and from
 * AboutActivity. While an activity is resumed it turns DISPLAY_MESSAGE_ACTION broadcasts into an
 * in-app dialog.
 */
package hr.melbenor.aapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.renlelio.animation.ActivitySwitcher;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.fragments.ChangePasswordFragment;
import hr.melbenor.aapp.fragments.CouponInfoFragment;
import hr.melbenor.aapp.fragments.MyReservationsFragment;
import hr.melbenor.aapp.fragments.MyReservationsNoItemsFragment;
import hr.melbenor.aapp.fragments.OfferFlipFragment;
import hr.melbenor.aapp.fragments.RegisterFragment;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.NotificationHelper;
import hr.melbenor.aapp.utils.WakeLocker;

import java.util.List;

public class BaseActivity extends SherlockFragmentActivity
{
	private Button _btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate so the window and action bar are built with
		// AppTheme.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setCustomView(R.layout.actionbar_logo_with_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ImageView logo = (ImageView) getSupportActionBar().getCustomView()
				.findViewById(R.id.logoActionBar);
		logo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// From any other screen the logo slides the view out and opens AboutActivity. On
				// AboutActivity itself it acts as a close: it slides out left and finishes.
				if (!(BaseActivity.this instanceof AboutActivity))
				{
					animatedStartActivity();
				}
				else
				{
					animatedFinish();
				}
			}
		});

		_btnBack = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btnBack);
		_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		try
		{
			// Loads the AsyncTask class. A ClassNotFoundException is only printed, and onCreate
			// carries on.
			Class.forName("android.os.AsyncTask");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		// Only AboutActivity and MainActivity play an entry animation on resume, so other
		// subclasses appear without one.
		if (this instanceof AboutActivity)
		{
			ActivitySwitcher.animationInRight(findViewById(R.id.container), getWindowManager());
		}
		else if (!(this instanceof OfferDetailActivity))
		{
			if (this instanceof MainActivity)
			{
				ActivitySwitcher.animationInLeft(findViewById(R.id.container), getWindowManager());
			}
		}

		// Passing null makes setBackButton look up the currently visible fragment itself.
		setBackButton(this, null);
		// Registration here is paired with unregisterReceiver in onPause, so broadcasts reach an
		// activity only while it is in the foreground. Removing either call breaks the pairing,
		// and an unbalanced unregister throws.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(MelbeNorConstant.DISPLAY_MESSAGE_ACTION));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mHandleMessageReceiver);
	    super.onPause();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		// A fragment being attached is not yet visible, so it is passed in directly instead of
		// being found through getCurrentFragmet.
		setBackButton(this, fragment);
		super.onAttachFragment(fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.base_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			if (!(this instanceof AboutActivity))
			{
				animatedStartActivity();
			}
			else
			{
				animatedFinish();
			}
		}
		else if (id == R.id.menu_call)
		{
			DialogHelper.ShowContactDialog(BaseActivity.this);
		}
		else{
			// Any item other than home and call goes to the superclass, and its return value
			// becomes the result.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Static, so any SherlockFragmentActivity can call it. AboutActivity hides the button,
	 * OfferDetailActivity shows it, MainActivity decides by fragment, and every other activity
	 * hides it. It does nothing when there is no custom action bar view or no btnBack in it.
	 */
	public static void setBackButton(SherlockFragmentActivity activity, Fragment fragment)
	{
		if(activity != null && activity.getSupportActionBar() !=null && 
				activity.getSupportActionBar().getCustomView() != null)
		{
			Button _btnBack = (Button) activity.getSupportActionBar().getCustomView()
					.findViewById(R.id.btnBack);
			
			if(fragment == null && activity instanceof BaseActivity)
			{
				fragment = ((BaseActivity)activity).getCurrentFragmet();
			}
			
			if(_btnBack !=null)
			{
				if (activity instanceof AboutActivity)
				{
					_btnBack.setVisibility(View.GONE);
				}
				else if (activity instanceof OfferDetailActivity)
				{
					_btnBack.setVisibility(View.VISIBLE);
				}
				else if (activity instanceof MainActivity)
				{
					{
						if (fragment != null)
						{
							if (fragment instanceof OfferFlipFragment
									|| fragment instanceof MyReservationsFragment
									|| fragment instanceof MyReservationsNoItemsFragment
									|| fragment instanceof ChangePasswordFragment
									|| fragment instanceof RegisterFragment
									|| fragment instanceof CouponInfoFragment)
							{
								_btnBack.setVisibility(View.VISIBLE);
							}
							else
							{
								_btnBack.setVisibility(View.GONE);
							}
						}
						else
						{
							// With no visible fragment, MainActivity shows back only when the
							// manager holds more than one fragment. Two fragments show it, and one
							// hides it.
							if (activity.getSupportFragmentManager().getFragments().size() > 1)
							{
								_btnBack.setVisibility(View.VISIBLE);
							}
							else
							{
								_btnBack.setVisibility(View.GONE);
							}
						}
					}

				}
				else
				{
					_btnBack.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Returns the first non-null visible fragment in the manager's list order, or null when the
	 * list is null or none is visible.
	 */
	public Fragment getCurrentFragmet()
	{
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> list = fm.getFragments();
		if (list != null)
		{
			for (Fragment fragment : list)
			{
				if(fragment != null && fragment.isVisible())
				{
					return fragment;
				}
			}
		}

		return null;
	}

    private void animatedStartActivity() {
        final Intent intent = new Intent(BaseActivity.this, AboutActivity.class);
        // The system transition is switched off because the slide-out animation has already played
        // on R.id.container.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		View snapShotView = findViewById(R.id.container);
		ActivitySwitcher.animationOutRight(snapShotView, BaseActivity.this.getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener()
				{
					@Override
					public void onAnimationFinished()
					{
						// The activity starts only when the animation ends, so the old view
						// finishes sliding out first.
						startActivity(intent);
					}
				});
	}

    private void animatedFinish() {
        View snapShotView = findViewById(R.id.container);
        ActivitySwitcher.animationOutLeft(snapShotView, BaseActivity.this.getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener()
				{
					@Override
					public void onAnimationFinished()
					{
						finish();
					}
				});
	}

    /**
     * Works only while the application object is a MelbeNorApplication; otherwise the cast throws
     * ClassCastException.
     */
    public MelbeNorApplication getApplicationEx() {
        return (MelbeNorApplication) getApplication();
    }
    
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both values are read from the extras bundle, so a broadcast without extras fails
            // here.
            String newMessage = intent.getExtras().getString(MelbeNorConstant.EXTRA_MESSAGE);
            int notificationId = intent.getExtras().getInt(MelbeNorConstant.EXTRA_OFFER_ID);
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            DialogHelper.showPunudaDanaNotification(BaseActivity.this, newMessage, notificationId);
            // The message is now shown in a dialog, so the matching status bar notification is
            // removed.
            NotificationHelper.clearNotification(context, MelbeNorConstant.NOTIFICATION_ID);
            WakeLocker.release();
        }
	};
}
