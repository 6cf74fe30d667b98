/*
 * A view that draws a single title line and, when touched, opens a list dialog of the strings
 * passed to setArray. Tapping a row stores that row's index as the value and notifies the
 * listener. onTouchEvent creates a new PickerDialog only when dialogShowing is false; the dismiss
 * listener and dismissDialog reset that flag. The view's size defaults to fractions of the screen
 * size captured in the constructor.
 */
package com.EvneNix.android.poolbilliard.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvneNix.android.poolbilliard.R;

import java.util.ArrayList;

public class NumberPicker extends View  {

	/**
	 * Shared by reference with the dialog and must be set through setArray before a touch, because
	 * the adapter reads its size.
	 */
	private ArrayList<String> items;
	

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Index of the selected row in items; onDraw shows the title, not this value.
	 */
	private int value = 0;
	private int backgroundColor = Color.BLACK;
	private int textColor = Color.WHITE;
	/**
	 * This class only ever assigns false, so onTouchEvent takes the branch that clears dimming.
	 */
	private boolean dimBackground = false;
	private OnValueChangeListener listener = null;
	private String title = "Balls";
	private Paint paint = new Paint();
	private Rect bounds = new Rect();

	private boolean dialogShowing = false;
	private PickerDialog dialog;


	public int getValue()
	{
		return value;
	}

	/**
	 * Listeners are notified only when notifyListener is true; otherwise the value changes silently.
	 */
	public void setValue(int value, boolean notifyListener)
	{
		// The view is invalidated whether or not listeners are notified.
		this.value = value;
		if (listener != null && notifyListener)
		{
			listener.onValueChanged(this.value);
		}
		invalidate();
	}


	//------------------------- used attributes ------------------------------
	//
	
	
	public NumberPicker(final Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		// get default values
		value = 0;
		backgroundColor = Color.BLACK;
		textColor = Color.WHITE;
		dimBackground = false;
		
		
		// Screen size is captured once, at construction, and the measure methods use it.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

	}
	

	
	public void setTitle(String title)
	{
		this.title = title;

	}
	
	//================================= view callbacks =====================
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		float x = 0, y = 0;			
		int height = getMeasuredHeight();
		
		
		paint.setColor(textColor);
		// Text size is 70% of the measured height. Example: height 100 gives size 70; with bounds
		// of height 50 and bottom 12, x = 12.5 and y = 100 - (2 + 12) = 86, so the glyphs end just
		// above the bottom edge.
		paint.setTextSize(height * 0.7f );
		paint.setAntiAlias(true);

		
	
		String text = title;
		paint.getTextBounds(text, 0, text.length(), bounds);
		// get text size and offsets
		float textHeight = bounds.height();
				
				
		x = textHeight * 0.25f; // offset from left
		y = height - (textHeight * 0.04f + bounds.bottom); // offset from bottom
		canvas.drawText(text, x, y, paint);

		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	

	/**
	 * Determines the width of this view
	 * @param measureSpec
	 */
	private int measureWidth(int measureSpec) 
	{
	    int result = 0;
	    // Preferred width is 20% of the screen: 1080 px gives 216; AT_MOST 150 gives 150;
	    // UNSPECIFIED gives 216.
	    int preferred = (int) (screenWidth * 0.2f);
	    
	    int specSize = MeasureSpec.getSize(measureSpec);
	    int specMode = MeasureSpec.getMode(measureSpec);

	    switch (specMode)  
	    {
	    // This means the width of this view has been given.
	    case MeasureSpec.EXACTLY:
	        result = specSize;
	        break;

	    // Take the minimum of the preferred size and what we were told to be.
	    case MeasureSpec.AT_MOST:
	        result = preferred <= specSize ? preferred : specSize;
	        break;

	    default:
	        result = preferred;
	    }

	    return result;
	}


	/**
	 * Determines the height of this view
	 * @param measureSpecHeight
	 */
	private int measureHeight(int measureSpecHeight) 
	{
	    int result = 0;
	    // Preferred height is 10% of the screen, clamped the same way as the width.
	    int preferred = (int) (screenHeight * 0.1f);
	    
	    int specSize = MeasureSpec.getSize(measureSpecHeight);
	    int specMode = MeasureSpec.getMode(measureSpecHeight);

	    switch (specMode)  
	    {
	    // This means the height of this view has been given.
	    case MeasureSpec.EXACTLY:
	        result = specSize;
	        break;

	    // Take the minimum of the preferred size and what we were told to be.
	    case MeasureSpec.AT_MOST:
	        result = preferred <= specSize ? preferred : specSize;
	        break;

	    default:
	        result = preferred;
	    }

	    return result;		
	}
	
	
	public void dismissDialog()
	{
		if (dialogShowing && dialog != null)
		{
			dialog.dismiss();
			dialogShowing = false;
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		try
		{
			// The guard stops the down, move and up events of a single tap from stacking several
			// dialogs.
			if (!dialogShowing)
			{
				dialog = new PickerDialog(getContext(),
						R.style.NumberPickerDialog, items, value);
				
				// show() runs PickerDialog.onCreate first, so the dim settings below override the
				// flag that onCreate cleared.
				dialog.show();
				
				dialogShowing = true;
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{					
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						dialogShowing = false;
					}
				});
				
				if (dimBackground)
				{
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
					lp.dimAmount = 0.5f;
					dialog.getWindow().setAttributes(lp);
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}	
				else
				{
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
			}
		}
		catch (Exception ex)
		{}
		
		// Every touch is consumed, whether or not a dialog opened.
		return true;
	}	
	
	//============================== picker dialog =========================
	
	private class PickerDialog extends Dialog
	{
		private ArrayList<String> options;
		private int selected = 0;
		private int initialSelection = 0;

		public PickerDialog(Context context, int theme, ArrayList<String> options, int initialSelection) 
		{
			super(context, theme);
			
			this.initialSelection = initialSelection;
			this.options = options;
		}

		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			final Context ctx = this.getContext();
			// Side padding of 5 scaled pixels for each row.
			int padding =  (int) (5 * ctx.getResources().getDisplayMetrics().scaledDensity);
			setContentView(R.layout.picker_dialog_content);
	        ListView listView = (ListView) findViewById(R.id.picker_list);
	        BaseAdapter dataAdapter = new BaseAdapter() {
	        	@Override
	        	public int getCount()
	        	{
	        		return options.size();
	        	}
	        	
				// These return placeholders; the click listener works from the position alone.
				@Override
				public Object getItem(int pos) { return null; }

				@Override
				public long getItemId(int pos) { return 0; }

				@Override
				public View getView(int pos, View convertView, ViewGroup parent)
				{
					TextView tmp;
					if (convertView == null)
					{
						tmp = new TextView(ctx);
						tmp.setTextSize(30);
						tmp.setTextColor(Color.WHITE);
						tmp.setShadowLayer(2, 0, 0, Color.BLACK);
						tmp.setPadding(padding, 0, padding, 0);
					}						
					else
					{
						tmp = (TextView) convertView;
					}
					
					if (pos < options.size()) tmp.setText(options.get(pos));
					
					return tmp;
				}	        	
	        };

	        listView.setAdapter(dataAdapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        	{ 	        		
	        		if (position != -1)
	        		{		        
		        		try 
		        		{ 
			        		selected = position;			        			
			        		// The row index becomes the picker value with notification. The dialog
			        		// is then dismissed either way, and its dismiss listener resets
			        		// dialogShowing.
			        		NumberPicker.this.setValue(selected, true);			        		
		        		}	        		
		        		catch (Throwable t)
		        		{
		        			LogUtils.logErrorThrowable("", "", t);
		        		}
	        		}
	        		
	        		PickerDialog.this.dismiss();
	        	}
	        	
	        }); 
	        
	        // Scrolls the list so the row of the current value is visible when the dialog opens.
	        listView.setSelection(initialSelection);
	        
	        final Window win = getWindow();
	        WindowManager.LayoutParams wl = win.getAttributes();
	        // Anchors the dialog to the bottom-left corner and removes dimming by default.
	        wl.gravity = Gravity.LEFT | Gravity.BOTTOM;
	        wl.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	        win.setAttributes(wl);

	        // A touch outside the dialog dismisses it without changing the value.
	        setCanceledOnTouchOutside(true);
		}		
	}
	

	//=========================== Interface ==============================
   /**
    * Interface for listening for a value change.
    */
   public interface OnValueChangeListener {

       /**
        * Called when the value of this widget has changed.
        * 
        * @param value The new value.
        */
       void onValueChanged(int value);
   }

   public void setListener(OnValueChangeListener listener)
   {
       this.listener = listener;
   }

	public void setArray(ArrayList<String> items)
	{
		// Stored by reference, so later changes to the list show up in the next dialog.
		this.items = items;			
	} 
	
}
