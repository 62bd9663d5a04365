package com.veldato.controlmovil.geoposition.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and puts a header row before the first item of each section. The other rows
 * are the base adapter's, with their positions mapped back to it.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the header rows; the base adapters use small positive types.
     */
    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;

    /**
     * Sections sorted by first position, and the position of each header in this adapter
     */
    private Section[] mSections = new Section[0];
    private int[] mSectionedPositions = new int[0];

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        this.mContext = context;
        this.mSectionResourceId = sectionResourceId;
        this.mTextResourceId = textResourceId;
        this.mBaseAdapter = baseAdapter;

        // Any change of the base rows changes the rows here too
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * A section header shown before the base item at firstPosition
     */
    public static class Section {
        int firstPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SectionViewHolder(View v, int textResourceId) {
            super(v);
            title = (TextView) v.findViewById(textResourceId);
        }
    }

    public void setSections(Section[] sections) {
        mSections = Arrays.copyOf(sections, sections.length);
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });

        // Each earlier header moves the next ones down by one row
        mSectionedPositions = new int[mSections.length];
        for (int i = 0; i < mSections.length; i++) {
            mSectionedPositions[i] = mSections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    /**
     * Index of the section whose header is at this position, or -1 for a base row
     */
    private int sectionAt(int position) {
        for (int i = 0; i < mSectionedPositions.length; i++) {
            if (mSectionedPositions[i] == position) {
                return i;
            }
        }
        return -1;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int sectionedPositionHeader : mSectionedPositions) {
            if (sectionedPositionHeader < sectionedPosition) {
                offset++;
            }
        }
        return sectionedPosition - offset;
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionAt(position) != -1) {
            return SECTION_TYPE;
        }
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionAt(position);
        if (section != -1) {
            ((SectionViewHolder) holder).title.setText(mSections[section].title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }
}
