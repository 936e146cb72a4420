/*
 * The start of the app. Robolectric stands in for the Android device that hosts the app: this
 * runs the backend stand-in on the port that the domain_url setting names, gives the device a
 * location fix, starts the launcher activity that the manifest names, starts each screen that the
 * app asks for, and saves a PNG of the screen it reaches as target/screen.png.
 * Run: mvn test -Dtest=AppHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;
import com.bralarex.e_freight_userr.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String domain = app.getString(R.string.domain_url);
		BackendServer server = new BackendServer(Integer.parseInt(domain.replaceAll("^[^:]*:([0-9]+).*$", "$1")));
		server.start();
		try {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.915);
			fix.setLongitude(116.404);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = start(intent);
			long quietSince = System.currentTimeMillis();
			while (System.currentTimeMillis() - quietSince < 3000) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null) {
					screen = start(next);
					quietSince = System.currentTimeMillis();
				}
				Thread.sleep(50);
			}
			View root = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Reached " + screen.getClass().getSimpleName() + "; its screen is in target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
