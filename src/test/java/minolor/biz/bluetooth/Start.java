package minolor.biz.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs the app as a phone does, on the phone of PhoneApp, and prints what the screen
 * and the widget show, with a picture of each in target/. The adapter is on; paired devices come
 * from -Dpaired="name,address,class;..." (class as in 0x0404), none by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PhoneApp app = PhoneApp.get();
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		for (String spec : System.getProperty("paired", "").split(";")) {
			String[] field = spec.split(",");
			if (field.length == 3)
				paired.add(device(field[0].trim(), field[1].trim(), Integer.decode(field[2].trim()), BluetoothDevice.BOND_BONDED));
		}
		shadowOf(BluetoothWidgetProvider.getBluetoothAdapter(app)).setBondedDevices(paired);

		// The launcher places the widget through AppWidgetManager, then opens the screen by the
		// manifest's launcher intent.
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(widgets).createWidget(BluetoothWidgetProvider.class, R.layout.bluetooth_widget_layout);
		idle();
		Intent launch = launcher();
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		idle();

		System.out.println("== Screen");
		System.out.println("title: " + screen.getTitle());
		View title = screen.findViewById(R.id.title_paired_devices);
		if (title.getVisibility() == View.VISIBLE) System.out.println(((TextView) title).getText() + ":");
		ListView list = screen.findViewById(R.id.list_devices);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + String.valueOf(list.getItemAtPosition(i)).replace("\n", " / "));
		for (int id : new int[] { R.id.checkShowSettingsButtons, R.id.checkTurnOffShutdown, R.id.selectFrameColor }) {
			CheckBox option = screen.findViewById(id);
			System.out.println("[" + (option.isChecked() ? "x" : " ") + "] " + option.getText());
		}
		for (int id : new int[] { R.id.button_scan, R.id.buttonBluetooth_On_Off, R.id.buttonAbout, R.id.buttonClose })
			System.out.println("(" + ((TextView) screen.findViewById(id)).getText() + ")");
		picture(screen.getWindow().getDecorView(), 360, 0, "target/screen.png");

		View widget = shadowOf(widgets).getViewFor(widgetId);
		System.out.println("== Widget");
		System.out.println("state icon: " + drawable(widget, R.id.imageViewBluetoothStateIcon));
		System.out.println("on/off button: " + drawable(widget, R.id.imageBack_On_Off)
				+ (widget.findViewById(R.id.imageBack_On_Off).isEnabled() ? "" : " (disabled)"));
		System.out.println("frame: " + frame(widget));
		System.out.println("settings row: " + (widget.findViewById(R.id.ButtonSettingsLayout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		picture(widget, 110, 110, "target/widget.png");
		System.out.println("pictures: target/screen.png, target/widget.png");
	}

	/** The launcher's intent for the app, as the manifest resolves it. */
	static Intent launcher() {
		PhoneApp app = PhoneApp.get();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A remote device as the adapter reports it, with its class, name and bond state. */
	static BluetoothDevice device(String name, String address, int deviceClass, int bondState) {
		BluetoothDevice device = BluetoothWidgetProvider.getBluetoothAdapter(PhoneApp.get()).getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setBondState(bondState);
		shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	/** The resource name of the image that the widget's image view was last given. */
	static String drawable(View widget, int id) {
		int resource = ReflectionHelpers.getField(widget.findViewById(id), "mResource");
		return resource == 0 ? "(from the layout)" : widget.getResources().getResourceEntryName(resource);
	}

	/** The widget's frame: the chosen colour, or the resource of the default frame. */
	static String frame(View widget) {
		View frame = widget.findViewById(R.id.FrameBluetoothWidgetLayout);
		Drawable background = frame.getBackground();
		if (background instanceof ColorDrawable)
			return String.format("colour #%08X", ((ColorDrawable) background).getColor());
		int resource = ReflectionHelpers.getField(frame, "mBackgroundResource");
		return "default (" + frame.getResources().getResourceEntryName(resource) + ")";
	}

	/** Lays the view out at the given width, and height or at most 640 dp when none, and saves it. */
	private static void picture(View view, int widthDp, int heightDp, String file) throws IOException {
		float density = view.getResources().getDisplayMetrics().density;
		view.measure(MeasureSpec.makeMeasureSpec((int) (widthDp * density), MeasureSpec.EXACTLY), heightDp > 0
				? MeasureSpec.makeMeasureSpec((int) (heightDp * density), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec((int) (640 * density), MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
