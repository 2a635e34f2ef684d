package minolor.biz.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;
import android.widget.ToastPresenter;

import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric does not play for this app (shared/HOST.md), named by
 * robolectric.properties for the start and every test: the application of the manifest on a
 * phone whose adapter is on, the system's service lifecycle behind bindService, unbindService and
 * startService, ACTION_STATE_CHANGED after the adapter changes state, and toasts with their text
 * view. It plays the system only; the app's own logic all runs in the app's classes.
 */
public class PhoneApp extends BluetoothWidgetApp {
	private BluetoothWidgetService service;
	private int bindings, startId;

	@Override
	public void onCreate() {
		// A new process starts with the app's static fields empty, as on a phone; in one JVM
		// they would live on from the test before.
		ReflectionHelpers.setStaticField(BluetoothWidgetProvider.class, "mBluetoothAdapter", null);
		ReflectionHelpers.setStaticField(ConnectThread.class, "mSocket", null);
		BluetoothWidgetReceiver.setListener(null);
		// A fresh phone: the adapter is on, nothing is paired.
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothWidgetProvider.getBluetoothAdapter(this));
		adapter.setState(BluetoothAdapter.STATE_ON);
		adapter.setBondedDevices(new HashSet<BluetoothDevice>());
		super.onCreate();
	}

	static PhoneApp get() {
		return (PhoneApp) RuntimeEnvironment.getApplication();
	}

	/** The running service, or null when none runs. */
	BluetoothWidgetService runningService() {
		return service;
	}

	/**
	 * As the system: a service that stopped itself goes once unbound, and a new one is created on
	 * demand. Its callbacks are called directly, so that no other task runs in between.
	 */
	private BluetoothWidgetService service() {
		if (service != null && bindings == 0 && shadowOf(service).isStoppedBySelf()) {
			BluetoothWidgetService stopped = service;
			service = null;
			stopped.onDestroy();
		}
		if (service == null) {
			service = Robolectric.buildService(BluetoothWidgetService.class).get();
			service.onCreate();
		}
		return service;
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	/** Every context's service calls reach the system here. */
	@Implements(className = "android.app.ContextImpl")
	public static class Phone extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent intent) {
			ComponentName name = super.startService(intent);
			post(() -> get().service().onStartCommand(intent, 0, ++get().startId));
			return name;
		}

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			PhoneApp app = get();
			Service bound = app.service();
			IBinder binder = bound.onBind(intent);
			app.bindings++;
			post(() -> connection.onServiceConnected(intent.getComponent(), binder));
			return true;
		}

		@Implementation
		@Override
		protected void unbindService(ServiceConnection connection) {
			PhoneApp app = get();
			if (app.bindings > 0 && --app.bindings == 0) app.service.onUnbind(new Intent(app, BluetoothWidgetService.class));
		}
	}

	/** The system broadcasts each change of the adapter's state. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Override
		public void setState(int state) {
			int previous = getState();
			super.setState(state);
			if (state != previous && RuntimeEnvironment.getApplication() != null)
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_STATE, state)
						.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
		}
	}

	/** A text toast carries the platform's text view, as below target 30 on a phone. */
	@Implements(Toast.class)
	public static class Toasts extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			toast.setView(ToastPresenter.getTextToastView(context, text));
			return toast;
		}
	}
}
