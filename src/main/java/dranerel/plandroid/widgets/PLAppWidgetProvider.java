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
 * UpdateAllWidgetsService to perform the actual widget update,
 * and then immediately returns.
 * @see PLAppSmallWidgetProvider
 */
public class PLAppWidgetProvider extends AppWidgetProvider {

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//This will call when first widget run and initial or when preference change
		//And will trigger every manager updatePeriodMillis
		PLAppWidgetProvider.updateAllAppWidgets(context, appWidgetManager);
	}
	

	/**
	 * Update all widget using UpdateAllWidgetsService
	 */
	public static void updateAllAppWidgets(Context c, AppWidgetManager appWidgetManager){
		// Ids come from the manager, not from onUpdate, so all placed large widgets are refreshed
		// together.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(c, PLAppWidgetProvider.class));
		// With no large widgets placed the service is not started and no midnight alarm is set.
		if (appWidgetIds.length >0) {
			// Build the intent to call the service
			Intent intent = new Intent(c.getApplicationContext(), UpdateAllWidgetsService.class);
			// The service renders exactly these ids.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// Update the widgets via the service
			ContextCompat.startForegroundService(c, intent);
		}
	}
	
	
	/**
	 * Update a single widget using UpdateSingleWidgetService.
	 * @param context The context.
	 * @param appWidgetManager The AppWidgetManager.
	 * @param appWidgetId The ID of the widget.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId) {
		// Build the intent to call the UpdateSingleWidgetService
		Intent intent = new Intent(context.getApplicationContext(), UpdateSingleWidgetService.class);
		// Key "widgetId" must match what UpdateSingleWidgetService reads.
		intent.putExtra("widgetId", appWidgetId);
		// Update the widgets via the service
		context.startService(intent);
	}
}
