/*
 * Home-screen widget provider relying only on AppWidgetProvider's default behavior.
 */
package com.zalnorex.qobuz.player;

import android.appwidget.AppWidgetProvider;

public class PlayerWidget extends AppWidgetProvider
{
}
