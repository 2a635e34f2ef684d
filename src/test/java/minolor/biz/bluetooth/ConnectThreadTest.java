/*
 * Runs ConnectThread.run on the calling thread under Robolectric, then reads the static socket
 * field it leaves behind. It checks three cases. An unpaired device only gets bonded. A paired
 * device connects on the last UUID it reports, or on a default one. A socket in the field that
 * belongs to a later thread is left unconnected by an earlier thread.
 */
package minolor.biz.bluetooth;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static minolor.biz.bluetooth.Start.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectThreadTest {

	/**
	 * Calling run rather than start keeps the work on the test thread, so the static field can be
	 * read as soon as it returns. The field is shared by every ConnectThread, and PhoneApp clears
	 * it when each test's application is created.
	 */
	private static BluetoothSocket connect(BluetoothDevice device) {
		new ConnectThread(device).run();
		return ReflectionHelpers.getStaticField(ConnectThread.class, "mSocket");
	}

	/**
	 * The socket's UUID is read from its private field and upper-cased so it compares with the
	 * upper-case literals below. A socket that did not connect fails at the first assertion.
	 */
	private static String uuid(BluetoothSocket socket) {
		assertTrue(socket.isConnected());
		return ReflectionHelpers.getField(socket, "mUuid").toString().toUpperCase();
	}

	@Test
	public void unbondedDeviceStartsBondingAndOpensNoSocket() {
		BluetoothDevice phone = device("Phone", "11:22:33:44:55:66", 0x020C, BOND_NONE);
		// The shadow is told to accept a bond request, so the BOND_BONDED state asserted below
		// shows that run asked for bonding instead of opening a socket.
		shadowOf(phone).setCreatedBond(true);
		assertNull(connect(phone));
		assertEquals(BOND_BONDED, phone.getBondState());
	}

	@Test
	public void bondedDeviceConnectsOnItsLastUuidOrTheDefault() {
		BluetoothDevice headset = device("Headset", "00:11:22:33:44:55", 0x0404, BOND_BONDED);
		shadowOf(headset).setUuids(new ParcelUuid[] { ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB"),
				ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB") });
		// Of the two UUIDs the headset reports, the second and last one is used.
		assertEquals("0000110B-0000-1000-8000-00805F9B34FB", uuid(connect(headset)));
		BluetoothDevice laptop = device("Laptop", "AA:BB:CC:DD:EE:FF", 0x010C, BOND_BONDED);
		// No UUIDs were set on the laptop's shadow, so the default one is used.
		assertEquals("00001101-0000-1000-8000-00805F9B34FB", uuid(connect(laptop)));
	}

	@Test
	public void anEarlierThreadConnectsOnlyItsOwnSocket() {
		ConnectThread earlier = new ConnectThread(device("Headset", "00:11:22:33:44:55", 0x0404, BOND_BONDED));
		BluetoothDevice laptop = device("Laptop", "AA:BB:CC:DD:EE:FF", 0x010C, BOND_BONDED);
		// The later thread is built before the earlier one runs. The socket read after
		// earlier.run() is the one that later.run() then connects to the laptop, and the earlier
		// run leaves it unconnected.
		ConnectThread later = new ConnectThread(laptop);
		earlier.run();
		BluetoothSocket socket = ReflectionHelpers.getStaticField(ConnectThread.class, "mSocket");
		assertFalse(socket.isConnected());
		later.run();
		assertEquals(laptop, socket.getRemoteDevice());
		assertTrue(socket.isConnected());
	}
}
