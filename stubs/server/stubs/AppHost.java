/*
 * The start command's host: Robolectric stands for the phone. It starts the camera and web
 * stand-ins on fresh copies of stubs/camera and stubs/web under target/host, starts MainActivity as
 * the launcher would, and prints the screen it shows.
 * Run: mvn -q test -Dtest=AppHost
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavia.winycam.MainActivity;
import com.landavia.winycam.MyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		File host = new File("target/host");
		if (host.exists()) {
			try (Stream<Path> old = Files.walk(host.toPath())) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		copyTree(new File("stubs/camera").toPath(), new File(host, "camera").toPath());
		copyTree(new File("stubs/web").toPath(), new File(host, "web").toPath());
		CameraStub camera = new CameraStub(MyApplication.CAMERA_ADDRESS, new File(host, "camera")).start();
		WebStub web = new WebStub("127.0.0.3", new File(host, "web")).start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(
					activity.getResources().getIdentifier("container", "id", activity.getPackageName())));
			print(activity.getWindow().getDecorView(), "  ");
		} finally {
			camera.stop();
			web.stop();
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	public static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest);
				}
			}
		}
	}
}
