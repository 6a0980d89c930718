package com.calvetro.mpp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvetro.mpp.ironman.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerShotTmpTest extends AppTestBase {
	static void shot(Activity a, String name) throws Exception {
		for (int i = 0; i < 60; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(30); }
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream("/tmp/viewer/" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void shots() throws Exception {
		ContentListActivity home = firstRun();
		StoryViewerTest.tapStory(home, "1001");
		ItemViewerActivity v = (ItemViewerActivity) startNext();
		StoryViewerTest.waitText(v, R.id.story_text, "Work starts in spring");
		shot(v, "story");
		ContentSubActivity photos = start(ContentSubActivity.class, new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", "G10"));
		StoryViewerTest.tapStory(photos, "1101");
		Activity iv = startNext();
		shot(iv, "photo");
	}
}
