package com.calvetro.mpp;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.calvetro.mpp.ironman.R;

/**
 * The start: the host's part only. The stand-in server runs (AppTestBase), ContentListActivity
 * starts on a fresh install and goes through first run to home; once home shows the stories of
 * the first folder with their thumbnails, the folder and story titles on screen are printed and
 * the screen is written to target/home.png. Run it with -Dtest=AppLauncher.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {
	@Test
	public void start() throws Exception {
		final ContentListActivity home = firstRun();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Moves the clock 20 ms per poll so delayed posts, such as image loads, run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				View page = (View) home.getContentView();
				// Not ready until the page holds a headline row.
				if (page == null || page.findViewById(R.id.headline_title) == null)
					return false;
				ImageView thumb = (ImageView) page.findViewById(R.id.headline_image);
				// Ready when the row has no thumbnail, hides it, or has a loaded bitmap.
				return thumb == null || thumb.getVisibility() != View.VISIBLE || thumb.getDrawable() instanceof BitmapDrawable;
			}
		});
		System.out.println("Folders: " + StartTest.texts((View) home.getNavigator()));
		System.out.println("Stories: " + StartTest.texts((View) home.getContentView()));

		View screen = home.getWindow().getDecorView();
		// NATIVE graphics mode makes draw() produce real pixels; the decor view must already be
		// laid out to have a size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; target must exist.
		FileOutputStream out = new FileOutputStream("target/home.png");
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/home.png");
	}
}
