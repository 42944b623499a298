package dranerel.plandroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Implementation of App Widget functionality.
 * 
 * This widget provider only receives the broadcast intent, calls
 * UpdateAllSmallWidgetsService to perform the actual widget update,
 * and then immediately returns.
 * @see PLAppWidgetProvider
 */
public class PLAppSmallWidgetProvider extends AppWidgetProvider {

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//This will call when first widget run and initial or when preference change
		//And will trigger every manager updatePeriodMillis
		PLAppSmallWidgetProvider.updateAllSmallAppWidgets(context, appWidgetManager);
	}
	

	/**
	 * Update all small widgets using UpdateAllSmallWidgetsService
	 */
	public static void updateAllSmallAppWidgets(Context c, AppWidgetManager appWidgetManager){
		// Ids are queried from the manager instead of taken from onUpdate, so every placed small
		// widget is refreshed, not only those named in the broadcast.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(c, PLAppSmallWidgetProvider.class));
		// With no small widgets placed the service is never started, so no next-day alarm gets
		// scheduled either.
		if (appWidgetIds.length >0) {
			// Build the intent to call the service
			Intent intent = new Intent(c.getApplicationContext(), UpdateAllSmallWidgetsService.class);
			// The service updates exactly this array and no other ids.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// Update the widgets via the service
			ContextCompat.startForegroundService(c, intent);
		}
	}
	
	
	/**
	 * Update a single widget using UpdateSingleSmallWidgetService.
	 * @param context The context.
	 * @param appWidgetManager The AppWidgetManager.
	 * @param appWidgetId The ID of the widget.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId) {
		// Build the intent to call the UpdateSingleSmallWidgetService
		Intent intent = new Intent(context.getApplicationContext(), UpdateSingleSmallWidgetService.class);
		// Sent under the plain key "widgetId", not EXTRA_APPWIDGET_IDS, and must match the key
		// UpdateSingleSmallWidgetService reads.
		intent.putExtra("widgetId", appWidgetId);
		// Update the widgets via the service
		context.startService(intent);
	}
}
