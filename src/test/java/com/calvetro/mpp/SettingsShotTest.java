package com.calvetro.mpp;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvetro.mpp.debug.Diagnostics;

// temporary: one look at Settings
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsShotTest extends AppTestBase {
	@Test
	public void shot() throws Exception {
		firstRun();
		for (int d = 0; d < 2; d++) {
			Diagnostics.getInstance().setEnabled(d == 1, true);
			SettingsActivity s = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
			View root = s.getWindow().getDecorView();
			int h = 0;
			for (int i = 0; i < s.getListView().getAdapter().getCount(); i++) h += 80;
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			FileOutputStream out = new FileOutputStream("/tmp/settings-shot/settings" + d + ".png");
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.getListView().getAdapter().getCount(); i++) {
				android.preference.Preference p = (android.preference.Preference) s.getListView().getAdapter().getItem(i);
				sb.append(p.getClass().getSimpleName()).append(" ").append(p.getKey()).append(" '").append(p.getTitle()).append("' '").append(p.getSummary()).append("'\n");
			}
			System.out.println("==== settings diag=" + d + "\n" + sb);
		}
	}
}
