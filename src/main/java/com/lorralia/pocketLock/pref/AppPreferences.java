/*
 * Wraps the app's default SharedPreferences in typed, named settings exposed as public static
 * fields, each pairing a key with a default value. Every read or write takes a Context, first
 * reloads the shared static preferences handle, then reads or commits one key. Boolean settings
 * are stored as booleans. Integer settings are stored as decimal strings and parsed back on read.
 */
package com.lorralia.pocketLock.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
	
	/**
	 * Shared by every setting; it stays null until the first get or set, which is why each
	 * accessor reloads it before touching it.
	 */
	private static SharedPreferences prefs = null;
	
	private static void loadPrefs(final Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	private static class Setting<T> {
		public final String key;
		public final T defaultValue;
		
		private Setting(final String k, final T defaultValue) {
			this.key = k;
			this.defaultValue = defaultValue;
		}
		
		/**
		 * The base set and get only refresh the shared handle; subclasses call them first and then
		 * do the real read or write.
		 */
		@SuppressWarnings("unused")
		public void set(final Context ctx, T newValue) {
			loadPrefs(ctx);
		}
		
		/**
		 * Subclasses discard the null returned here and call it only for its reload side effect.
		 */
		@SuppressWarnings("unused")
		public T get(final Context ctx) {
			loadPrefs(ctx);
			return null;
		}
	}
	
	/**
	 * Extends the raw Setting type, so the overrides take and return Object; set casts its
	 * argument to Boolean and throws ClassCastException for any other type.
	 */
	public static class BooleanSetting extends Setting {
		
		private BooleanSetting(final String k, final Boolean defaultValue) {
			super(k, defaultValue);
		}
		
		@Override
		public void set(final Context ctx, final Object newValue) {
			setValue(ctx, (Boolean) newValue);
		}
		
		@Override
		public Object get(final Context ctx) {
			return getValue(ctx);
		}
		
        public Boolean getValue(final Context ctx) {
            super.get(ctx);
            // Falls back to the constructor default when the key has never been written.
            return prefs.getBoolean(key, (Boolean) defaultValue);
        }

        public void setValue(final Context ctx, final Boolean newValue) {
            super.set(ctx, newValue);
            // commit() writes synchronously, so the value is stored when setValue returns.
            prefs.edit().putBoolean(key, newValue).commit();
        }

        /**
         * Unboxes the Boolean from getValue.
         */
        public boolean isEnabled(final Context ctx) {
            return getValue(ctx);
        }
	}

	/**
	 * Keeps its value as a string under the key; for example, 1000 is saved as "1000".
	 */
	public static class IntSetting extends Setting {
		
		private IntSetting(final String k, final Integer defaultValue) {
			super(k, defaultValue);
		}
		
		@Override
		public void set(final Context ctx, final Object newValue) {
			setValue(ctx, (Integer) newValue);
		}
		
		@Override
		public Object get(final Context ctx) {
			return getValue(ctx);
		}
		
        public Integer getValue(final Context ctx) {
            super.get(ctx);
            // The default is turned into a string so stored and default values both go through
            // parseInt; a stored value that is not a decimal integer makes this throw
            // NumberFormatException. Example: with nothing stored, lockDelay yields "1000", which
            // parses to 1000.
            return Integer.parseInt(prefs.getString(key, ((Integer) defaultValue).toString()));
        }

        public void setValue(final Context ctx, final Integer newValue) {
            super.set(ctx, newValue);
            saveIntAsString(ctx, key, newValue);
        }
	}

	public static class LockingSensorSetting extends IntSetting {
		final static Integer DEFAULT_VALUE = 3;

        private LockingSensorSetting() {
            super("lockingSensor", DEFAULT_VALUE);
        }
    }

    public static class UnlockingSensorSetting extends IntSetting {
        public final static Integer DEFAULT_VALUE = 3;
        
        private UnlockingSensorSetting() {
            super("unlockingSensor", DEFAULT_VALUE);
        }
    }

    public static class LockIgnoreSetting extends IntSetting {
        public final static Integer DEFAULT_VALUE = 300;

        private LockIgnoreSetting() {
            super("lockIgnore", DEFAULT_VALUE);
        }
    }

    public static class LockSoundSetting extends IntSetting {
        public static final Integer DEFAULT_VALUE = 0;
        private LockSoundSetting() {
            super("lockSound", DEFAULT_VALUE);
        }
    }
	
	public static IntSetting lockingSensor = new LockingSensorSetting();
	public static IntSetting unlockingSensor = new UnlockingSensorSetting();
	public static IntSetting lockIgnore = new LockIgnoreSetting();
	public static IntSetting lockSound = new LockSoundSetting();
	/**
	 * Built directly from IntSetting with a key and default, which is all the subclasses above add
	 * in their constructors.
	 */
	public static IntSetting unlockSound = new IntSetting("unlockSound", 1);
	public static IntSetting lockDelay = new IntSetting("lockDelay", 1000);
	public static IntSetting unlockDelay = new IntSetting("unlockDelay", 400);
	
	
	public static BooleanSetting alarmLock = new BooleanSetting("alarmLock", true);
	public static BooleanSetting rotateLock = new BooleanSetting("rotateLock", true);
	public static BooleanSetting pro = new BooleanSetting("isPro", false);
	public static BooleanSetting useAlternateLockMethod = new BooleanSetting("useAlternateLockMethod", true);

    public static BooleanSetting phoneLock = new BooleanSetting("phoneLock", true);
    public static BooleanSetting faceDownLock = new BooleanSetting("faceDownLock", true);
    public static BooleanSetting waveToWake = new BooleanSetting("waveToWake", true);

    /**
     * Reloads prefs itself because this static helper can be reached without going through an
     * accessor first.
     */
    private static void saveIntAsString(Context ctx, String key, int value) {
        AppPreferences.loadPrefs(ctx);
        prefs.edit().putString(key, Integer.toString(value)).commit();
	}
}
