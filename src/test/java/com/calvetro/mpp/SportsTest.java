package com.calvetro.mpp;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.ironman.R;

public class SportsTest extends AppTestBase {
	static void dump(View v, StringBuilder sb, String ind) {
		sb.append(ind).append(v.getClass().getSimpleName()).append(v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "")
				.append(v.getVisibility() != View.VISIBLE ? " (hidden)" : "");
		if (v instanceof TextView)
			sb.append(" '").append(((TextView) v).getText()).append("'");
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb, ind + "  ");
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		firstRun();
		System.out.println("TIME firstRun " + (System.currentTimeMillis() - t0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GroupDataCache.getInstance().getBookmarkById("G411") != null;
			}
		});
		for (String id : new String[] { "G411", "G412", "G413", "G414", "G415", "G416", "G417", "G421", "G422", "G423", "G424", "G425", "G431", "G432", "G433", "G434", "G435", "G441", "G442", "G45", "G40", "G41" }) {
			Intent i = new Intent(app, ContentSubActivity.class).putExtra("BOOKMARKID", id);
			final ContentSubActivity a = start(ContentSubActivity.class, i);
			for (int k = 0; k < 100; k++) {
				org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			StringBuilder sb = new StringBuilder("==== " + id + "\n");
			dump(a.findViewById(R.id.content_layout), sb, "");
			System.out.println(sb);
			System.out.println("TIME " + (System.currentTimeMillis() - t0));
			if (id.equals("G411") || id.equals("G442") || id.equals("G416")) {
				ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.content_layout)).getChildAt(0);
				for (int p = 0; p < list.getAdapter().getCount(); p++)
					if (list.getAdapter().getItem(p) instanceof com.calvetro.mpp.data.BaseItem) {
						list.performItemClick(null, p, 0);
						break;
					}
				android.app.Activity v = startNext();
				for (int k = 0; k < 100; k++) {
					org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				sb = new StringBuilder("==== VIEW " + id + "\n");
				dump(v.getWindow().getDecorView(), sb, "");
				System.out.println(sb);
			}
		}
	}
}
