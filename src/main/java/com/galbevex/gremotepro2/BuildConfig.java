package com.galbevex.gremotepro2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
