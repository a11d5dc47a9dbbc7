/*
 * Process-wide cache of the server configuration and the active offers, shared by all activities
 * through the Application object. Each load method builds a fresh Api, fetches one result, stores
 * it in a public field and then calls the optional listener.
 */
package hr.melbenor.aapp;

import android.app.Application;
import android.content.Context;

import hr.melbenor.aapp.activities.SplashActivity;
import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Category;
import hr.melbenor.aapp.model.Configuration;
import hr.melbenor.aapp.network.Api;

import java.util.List;

public class MelbeNorApplication extends Application
{
	public Configuration _configuration;
	public ActiveOffers _allOffers;
	
	private boolean _isLocationUnknownDialogShown = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
	}
	
	public interface ApiCallCompletedListener
	{
		void onApiCallCompleted();
	}
	
	private void callApiCompletedListener(ApiCallCompletedListener listener)
	{
		if(listener != null)
		{
			listener.onApiCallCompleted();
		}
	}
	
	public void loadAllOffers(Context context, final ApiCallCompletedListener listener)
	{
		boolean showDialog = true;
		// The splash screen loads data without a progress dialog, while every other caller gets
		// one.
		if (context instanceof SplashActivity) {
			showDialog = false;
		}
		Api _api = new Api(context);
		_api.getActiveOffers(new Api.ApiCallCompletedListener<ActiveOffers>()
				{
					@Override
					public void onApiCallCompleted(ActiveOffers result)
					{
						// The result is stored and the listener is called even when the result is
						// null.
						_allOffers = result;
						callApiCompletedListener(listener);
					}
				}, showDialog);
	}
	
	public void loadConfiguration(Context context, final ApiCallCompletedListener listener)
	{
		boolean showDialog = true;
		if (context instanceof SplashActivity) {
			showDialog = false;
		}
		Api _api = new Api(context);		
		_api.getBasicConfig(new Api.ApiCallCompletedListener<Configuration>()
				{
					@Override
					public void onApiCallCompleted(Configuration result)
					{
						// A null configuration leaves _configuration unchanged and the listener is
						// never called.
						if(result != null)
						{
							List<Category> data = result.getCategories();
							// Puts the id -1 "all" entry at the front once. For example, [3, 7]
							// becomes [-1, 3, 7], and a list already starting with -1 is left
							// alone. An empty list gets no entry.
							if(data.size() > 0 && data.get(0).getId() != -1)
							{
								//add all category
								Category allCategories =  new Category(){{
									setCategory("Sve");
									setOffers(-1);
									setId(-1);
								}};
								
								data.add(0, allCategories);
							}
							_configuration = result;
							callApiCompletedListener(listener);
						}
					}
				}, showDialog);
	}
	
	public boolean getIsLocationUnknownDialogShown(){
		return _isLocationUnknownDialogShown;
	}
	
	public void setLocationUnknownDialogShown(boolean isShown)
	{
		_isLocationUnknownDialogShown = isShown;
	}
	
}
