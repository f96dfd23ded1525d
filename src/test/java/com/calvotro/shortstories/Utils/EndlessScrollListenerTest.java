package com.calvotro.shortstories.Utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private int rows = 20;
    private int loads = 0;

    private final RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());

    // rows of 10 px in a list 100 px high: ten rows show at a time
    private void layOut(int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
    }

    @Test
    public void firesOnceAtTheEndAndAgainOnlyAfterTheListGrows() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication());
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return rows;
            }
        });
        EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                loads++;
            }
        };

        layOut(0);
        listener.onScrolled(list, 0, 0);
        assertEquals(0, loads);
        layOut(19);
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, 0);
        assertEquals(1, loads);

        rows = 25;
        list.getAdapter().notifyDataSetChanged();
        layOut(19);
        listener.onScrolled(list, 0, 0);
        assertEquals(1, loads);
        layOut(24);
        listener.onScrolled(list, 0, 5);
        assertEquals(2, loads);
    }
}
