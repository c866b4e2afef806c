package com.veldavio.common;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List rows bound through ViewHolder, and the saved-photo signal that starts an upload. */
@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {

    @Test
    public void rowIsBoundAndRecycledThroughViewHolder() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> names = new ArrayList<>();
        names.add("语文");
        names.add("数学");
        final int[] boundPosition = {-1};
        CommonAdapter<String> adapter = new CommonAdapter<String>(context, names,
                android.R.layout.simple_list_item_2) {
            @Override
            public void convert(ViewHolder holder, String item) {
                holder.setText(android.R.id.text1, item);
                holder.setVisible(android.R.id.text2, holder.getPosition() == 0);
                holder.setTag(android.R.id.text1, holder.getPosition());
                boundPosition[0] = holder.getPosition();
            }
        };
        FrameLayout parent = new FrameLayout(context);

        View row = adapter.getView(0, null, parent);
        TextView text1 = row.findViewById(android.R.id.text1);
        assertEquals("语文", text1.getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.text2).getVisibility());

        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("数学", text1.getText().toString());
        assertEquals(1, boundPosition[0]);
        assertEquals(1, (int) (Integer) text1.getTag());
        assertEquals(View.GONE, row.findViewById(android.R.id.text2).getVisibility());

        names.add("英语");
        assertEquals(3, adapter.getCount());
        adapter.setData(null);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void saveBitmapSignalsThreeOnceTheFileIsWritten() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/photo.jpg");
        final List<Integer> whats = new ArrayList<>();
        final long[] sizeWhenSignalled = {-1};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                sizeWhenSignalled[0] = file.length();
            }
        };
        FileUtils.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file.getPath(), handler);
        for (int i = 0; i < 100 && whats.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, whats.size());
        assertEquals(3, (int) whats.get(0));
        assertTrue(sizeWhenSignalled[0] > 0);
    }
}
