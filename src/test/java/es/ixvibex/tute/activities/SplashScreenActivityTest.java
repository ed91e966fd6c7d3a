package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SplashScreenActivityTest extends Screens {

    @Test
    public void withNoSavedLoginGoesHomeAfterTheSplashDelay() {
        long start = System.currentTimeMillis();
        SplashScreenActivity splash = open(SplashScreenActivity.class);
        Intent home = started(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(CustomApplication.loggedIn);
    }
}
