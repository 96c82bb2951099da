package com.galbevex.gremotepro2;

import android.app.Application;

/**
 * Application subclass with no behaviour beyond the framework default.
 */
public class GRemotePro extends Application {
}
