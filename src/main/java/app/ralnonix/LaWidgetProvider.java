package app.ralnonix;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** A home-screen widget of one kind; every update and resize redraws that kind. */
public abstract class LaWidgetProvider extends AppWidgetProvider {

  protected abstract String kind();

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    LaWidgets.updateKind(context, kind());
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
    LaWidgets.updateKind(context, kind());
  }
}
