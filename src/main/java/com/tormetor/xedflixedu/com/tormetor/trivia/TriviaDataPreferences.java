/*
 * Tray-backed preference store for trivia data, named "trivia_preferences" at version 1, which
 * TriviaActivity wipes on start and stop.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import android.content.Context;
import android.support.annotation.NonNull;

import net.grandcentrix.tray.TrayPreferences;

public class TriviaDataPreferences extends TrayPreferences {

    public TriviaDataPreferences(@NonNull Context context) {
        super(context, "trivia_preferences", 1);
    }
}
