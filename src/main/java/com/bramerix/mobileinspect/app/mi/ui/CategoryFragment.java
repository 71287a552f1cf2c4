/*
 * Shows one level of categories in a list, filled by a CategoryActivity.CategoryLoader that this
 * fragment creates under loader id 0. A tap is passed to the host activity through
 * OnCategorySelectedListener, and the activity decides whether to drill down or finish; drilling
 * down places a new instance of this fragment, whose fresh loader reads the activity's current
 * category to pick the next level. A spinner dialog covers loading and is closed when a non-null
 * result arrives. The static adapter is refilled on every finished load and emptied when the
 * loader resets.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.util.BitmapUtil;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class CategoryFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<Category>>
{
    // interface to by implemented by activity
    public interface OnCategorySelectedListener
    {
        /**
         * Called with the tapped row's Category; the implementing activity owns all navigation
         * that follows.
         */
        public void onCategorySelected(Category category);
    }
    ProgressDialog progressBar;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // reference to the category adapter
    private static CategoryAdapter m_adapter;

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setListShown(true);
        setHasOptionsMenu(true);
        // The adapter is kept in a static field, so each newly created fragment replaces the
        // adapter shared by all instances; CategoryAdapter.setData adds its rows through this
        // field.
        m_adapter = new CategoryAdapter(this.getActivity());
        setListAdapter(m_adapter);
        // Id 0 with no args: if no loader with this id exists yet, onCreateLoader builds one,
        // otherwise the existing loader is reused and its last result, if any, is delivered again
        // to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        // When the loader is new, onCreateLoader has already shown the dialog; because of the null
        // check in showProgressDialogue, the same dialog instance is shown again rather than a
        // second one being opened.
        showProgressDialogue();
    }

    // Get a reference to the activity
    private Activity activity;

    // When an item in the category list is selected
    public void onListItemClick(ListView listView, View v, int position, long id)
    {
        Activity activity = getActivity();
        // Taps are ignored unless the host implements the listener; CategoryActivity does.
        if (activity instanceof OnCategorySelectedListener)
        {
            // getItemAtPosition returns the adapter's item for that row, so the cast holds while
            // the list adapter is a CategoryAdapter.
            Category selected = (Category) listView.getItemAtPosition(position);
            OnCategorySelectedListener callback = (OnCategorySelectedListener) activity;
            // pass item to activity (in case we need to load another category
            // level)
            // or perform some action based on category selection
            callback.onCategorySelected(selected);
        }
    }

    ProgressDialog dialog;

    private void showProgressDialogue()
    {
        // One dialog per fragment is created lazily and then reused by every later call; only its
        // title, style and range are set again.
        if (progressBar == null)
            progressBar = new ProgressDialog(this.getActivity());
        progressBar.setTitle(this.getActivity().getString(R.string.loading_data));
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();

    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args)
    {
        showProgressDialogue();
        // The cast requires CategoryActivity as host; the loader reads that activity's current
        // category to decide which level to fetch.
        return new CategoryActivity.CategoryLoader((CategoryActivity) getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> listLoader, List<Category> categories)
    {
        // setData clears the adapter before adding, so each delivery replaces the rows instead of
        // appending to them.
        m_adapter.setData(categories);

        // Before the fragment is resumed, for example during first creation, the list is revealed
        // without animation.
        if (isResumed())
        {
            setListShown(true);
        }
        else
        {
            setListShownNoAnimation(true);
        }

        // Any result, an empty one too, closes the progress dialog.
        if (categories != null)
        {
            // A null result leaves the dialog showing.
            if (progressBar != null)
            {
                progressBar.dismiss();
                progressBar.cancel();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> listLoader)
    {
        // Empties the list so no row keeps pointing at data the loader has released.
        m_adapter.setData(null);
    }

    // adapter for populating the category list view
    public static class CategoryAdapter extends ArrayAdapter<Category>
    {
        private final LayoutInflater m_inflator;

        public CategoryAdapter(Context context)
        {
            // Initalize adapter superclass with a simple list view.
            // no need for a complex model
            super(context, android.R.layout.simple_list_item_1);
            // Only the inflater is kept here; the rows arrive later through setData.
            m_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<Category> data)
        {
            clear();
            // A null list, as passed from onLoaderReset, leaves the adapter empty.
            if (data != null)
            {
                for (Category category : data)
                {
                    m_adapter.add(category);
                }
            }
        }

        // use a custom view for returning widget icons
        // and text values
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            // Recycled rows are reused as they are; only their text and icon are overwritten
            // below.
            if (convertView == null)
            {
                view = m_inflator.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            else
            {
                view = convertView;
            }

            Category item = getItem(position);

            final TextView category_text = ((TextView) view.findViewById(android.R.id.text1));
            category_text.setText(item.description);

            // using the image cache, let ui thread draw
            // the text while waiting
            // TODO disk caching
            BitmapUtil.fetchImage(getContext(), item.icon_url, new BitmapUtil.OnFetchCompleteListener()
            {
                @Override
                public void onFetchComplete(Object cookie, Bitmap result)
                {
                    // The fetched bitmap is wrapped with the app's resources so it is scaled for
                    // the screen density, then placed left of the text with 10 pixels of padding
                    // between them.
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), result);

                    category_text.setCompoundDrawablePadding(10);

                    category_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            });

            return view;
        }
    }
}
