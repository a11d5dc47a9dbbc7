/*
 * Builds an HTML payment slip for a reserved or purchased order and shows it in a WebView. The
 * amount, reference and payer come from the order, and the payee and account come from the
 * application's Configuration. setItem and onCreateView may run in either order: whichever runs
 * second loads the page, because each checks for the other's result.
 */
package hr.melbenor.aapp.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.Configuration;
import hr.melbenor.aapp.model.ReservedOrPurchasedOrder;

import java.text.DecimalFormat;

public class PaymentInfoFragment extends SherlockFragment {

	private WebView _webView;
	private String _html;
	private ReservedOrPurchasedOrder _item;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment_info, container, false);
		_webView = (WebView) view.findViewById(R.id.paymentInfoWebView);
		_webView.getSettings().setJavaScriptEnabled(true);
		// _html is still null if setItem has not run yet; in that case setItem loads the page
		// later.
		if (_html != null) {
			_webView.loadDataWithBaseURL(null, _html, "text/html", "UTF-8", null);
        }
		return view;
	}
	
	/**
	 * The template holds fourteen %s placeholders in page order: amount and currency, then the
	 * account, the reference and the description, then the payer's five fields, then the owner's
	 * four. The format arguments below must stay in that same order. The template has no literal
	 * percent signs, because String.format would read them as format codes.
	 */
	public void setItem(MainActivity activity, ReservedOrPurchasedOrder item) {
		_item = item;
		StringBuilder sb = new StringBuilder();
		
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<div style=\"height: 280px; width: 280px;");
		sb.append("border: 1px solid #DBE5E8;");
		sb.append("border-radius:4px;");
		sb.append("-moz-border-radius:6px;");
		sb.append("-webkit-border-radius:6px;");
		sb.append("padding: 10px;");
		sb.append("margin-bottom: 15px; ");
		sb.append("font-family:Arial,Helvetica,Verdana,sans-serif; ");
		sb.append("font-size: 14px; ");
		sb.append("color: #000000; ");
		sb.append("background-color: #E5ECF0;\">");
		sb.append("<div >");
		sb.append("<p>Iznos: <b>%s %s</b></p>");
		sb.append("<p>Broj ra\u00e8una primatelja:<br><b>%s</b></p>");
		sb.append("<p>Poziv na broj: <b>%s</b><br>(model nije potrebno unositi)</p>");
		sb.append("<p>Opis pla\u00e6anja: <b>%s</b></p>");
		sb.append("<br>");
		sb.append("<div style=\"width: 140px; float: left;\">");
		sb.append("Platitelj:<br>");
		sb.append("<b>%s&nbsp;%s<br>");
		sb.append("%s<br>");
		sb.append("%s&nbsp;%s<br>");
		sb.append("</b></div>");
		sb.append("<div style=\"width: 140px; float: left;\">");
		sb.append("Primatelj:<br>");
		sb.append("<b>%s<br>");
		sb.append("%s<br>");
		sb.append("%s&nbsp;%s<br>");
		sb.append("</b></div></div>");		
		sb.append("</body></html>");
		
		// The cast requires the activity's application to be MelbeNorApplication.
		MelbeNorApplication app = (MelbeNorApplication)activity.getApplication();		
		
		Configuration config = app._configuration;
		
		// The "#.##" pattern prints at most two decimals and drops trailing zeros, so 12.5 prints
		// as "12.5" and 10.0 as "10". The decimal separator follows the default locale.
		_html = String
				.format(sb.toString(),
						new DecimalFormat("#.##").format(_item.totalAmount),
						htmlText(config.getCurrency()),
						htmlText(config.getOwnerBankAccountNr()),
						htmlText(_item.referenceNumber),
						htmlText(_item.paymentDescription),
						
						htmlText(_item.orderFirstName),
						htmlText(_item.orderLastName),
						htmlText(_item.orderAddress),
						htmlText(_item.orderPostalNumber),
						htmlText(_item.orderCity),
						
						htmlText(config.getOwnerName()),
						htmlText(config.getOwnerBillingAddress()),
						htmlText(config.getOwnerPostalNumber()),
						htmlText(config.getOwnerCity()));
		
		// If the view already exists, the page reloads at once; otherwise onCreateView loads it.
		if (_webView != null) {
			_webView.loadDataWithBaseURL(null, _html, "text/html", "UTF-8", null);
        }
		
	}
	
	/**
	 * String.valueOf turns null into the text "null". htmlEncode then escapes characters such as <
	 * and &, so field values show as text and not as markup.
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
}
