/*
 * Draws the contraction log held by the app object as a line chart of spikes: each contraction
 * starts at zero, rises to its length in seconds at its end, then drops back to zero. onCreateView
 * builds or reuses the page view, styles the container and calls setGraph. setGraph reads the
 * shared list from getRalnovioApp(), turns it into points, sets up axes, labels and viewport, and
 * replaces whatever the container held with a new LineGraphView. The list is read as alternating
 * start and end entries, the order in which Contractiontimer writes them.
 */
package com.ralnovio.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;
import com.ralnovio.models.Contraction;

import fresh.mavie.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ContractionGraph extends RalnovioPage
{
	private LinearLayout graphContainer;
	/**
	 * Kept across calls, so a re-created view hierarchy reuses the first inflated view instead of
	 * inflating it again.
	 */
	private View 		mView;

	@Override
	protected int getLayoutId()
	{
		return R.layout.contractiongraph;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{                                        
		if (mView == null)
			mView = super.onCreateView(inflater, container, savedInstanceState);

		graphContainer = (LinearLayout) mView.findViewById(R.id.graphcontainer);
		// newDrawable gives this container its own drawable instance, so it does not share state
		// with other views that use the same app background.
		graphContainer.setBackgroundDrawable(getRalnovioApp().getContentBlockBackground().getConstantState().newDrawable());

		mView.setBackgroundResource(getResources().getColor(R.color.transparent));
		mView.setFadingEdgeLength(0);

		setGraph();

		return mView;
	}

	public void setGraph()
	{
		final ArrayList<Contraction> mContractions = getRalnovioApp().getContractions();
		// With fewer than two entries there is nothing to plot, and the container is left as it
		// was.
		if (mContractions.size() > 1)
		{
			int datasize = 0;
			// Sizing assumes strict alternation beginning with a start: each start gives one point
			// and each end gives two. Five entries S E S E S give (5-1)/2*3+1 = 7; four entries S
			// E S E give 4/2*3 = 6.
			if (mContractions.get(mContractions.size()-1).isStart())
				datasize = (mContractions.size()-1)/2*3 + 1;
			else 
				datasize = (mContractions.size()/2)*3; 
		    GraphViewData[] data = new GraphViewData[datasize];
		    int counter = 0;
		    for (int i=0; i<mContractions.size(); i++)
		    {
		    	if (mContractions.get(i).isStart())
		    	{
		    		Log.v("point "+counter, ""+mContractions.get(i).getTime());
		    		data[counter] = new GraphViewData(mContractions.get(i).getTime(), 0);
		    		counter++;
		    	}
		    	else 
		    	{
		    		Log.v("point "+counter, ""+mContractions.get(i).getTime());
		    		// Height is this end minus the entry before it, its start, in milliseconds
		    		// divided by 1000, so a 45000 ms contraction plots at 45. The following zero
		    		// point uses the same time, which draws a vertical drop.
		    		data[counter] = new GraphViewData(mContractions.get(i).getTime(), (mContractions.get(i).getTime() - mContractions.get(i-1).getTime())/1000);
		    		counter++;    		
		    		Log.v("point "+counter, ""+mContractions.get(i).getTime());
		    		data[counter] = new GraphViewData(mContractions.get(i).getTime(), 0);
		    		counter++;
		    	}
		    }
		    GraphViewSeries graphSeries = new GraphViewSeries("", new GraphViewSeriesStyle(Color.parseColor("#2183f1"), 2, 0), data);
	
			GraphView graphView = new LineGraphView(getActivity(), "");
			graphView.addSeries(graphSeries);
			
			// X values are epoch milliseconds, so horizontal labels show clock time; vertical
			// labels get null, which leaves them to GraphView's default numbering.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			graphView.setCustomLabelFormatter(new CustomLabelFormatter() 
			{
			  public String formatLabel(double value, boolean isValueX) 
			  {
					String label = null;
					
					if (isValueX)
					{
						Date d = new Date((long) value);
						label = dateFormat.format(d);						
					}
					
					return label;
			  }
			});
			
			// With more than ten entries, the window opens on the tenth-from-last entry, and zoom
			// and scroll let the user reach earlier ones; with 12 entries it spans index 2 to
			// index 11. Otherwise the window spans the first entry to the last.
			if (mContractions.size() > 10)
			{
				int size = mContractions.size();
				graphView.setViewPort(mContractions.get(size-10).getTime(), mContractions.get(size-1).getTime()-mContractions.get(size-10).getTime());
				graphView.setScalable(true); 
				graphView.setScrollable(true);
			}
			else 
			{
				int size = mContractions.size(); 
				graphView.setViewPort(mContractions.get(0).getTime(), mContractions.get(size-1).getTime()-mContractions.get(0).getTime());
			}
			
			// Styling
			graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.BLACK);
		    graphView.getGraphViewStyle().setVerticalLabelsColor(Color.BLACK);
		    graphView.getGraphViewStyle().setGridXColor(Color.GRAY); graphView.getGraphViewStyle().setGridYColor(Color.GRAY);
		    graphView.setBackgroundColor(Color.parseColor("#bb328ef5"));
		    
		    graphView.setManualYAxis(true);
		    // Fixed scale of 0 to 90 seconds, matching the 90 second automatic end in
		    // Contractiontimer.
		    graphView.setManualYAxisBounds(90, 0);
		    graphView.getGraphViewStyle().setNumVerticalLabels(10);
		    ((LineGraphView) graphView).setDrawBackground(true);

		    graphView.setPadding(getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(), getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom());
		
			// Clearing first keeps repeated setGraph calls from stacking charts.
			graphContainer.removeAllViews();
			graphContainer.addView(graphView);
		}
	}

}
