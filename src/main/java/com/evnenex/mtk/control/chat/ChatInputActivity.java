/*
 * Collects a line of text for a LogSink handler in one of two ways. The onCreate path fills a
 * dialog layout with an info line, the initial text, OK and Cancel buttons and, when faces are
 * given, a face grid; InputClickListener then hands the text over through submitInput and
 * finishes. The showInput path instead lays an InputEditText over the game screen at given
 * coordinates, lifted through the shared GameConfig.errorCount offset, and for text fields may
 * list earlier entries from the "_input_new" record store. The listeners it attaches read and
 * write its fields directly.
 */
package com.evnenex.mtk.control.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenex.core.GameConfig;
import com.evnenex.core.StringResources;
import com.evnenex.mtk.control.ScrollLabel;
import com.evnenex.mtk.control.TextField;
import com.evnenex.mtk.control.input.LogSink;
import com.plugin.PluginActivity;
import com.dalretra.android.GameActivity;

import app.device.BitmapImage;
import app.recordstore.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Many fields are package-private because InputClickListener, InputFocusListener, InputTextWatcher
 * and the timer tasks read and write them directly, so changing their access breaks those classes.
 */
public final class ChatInputActivity extends PluginActivity{
	/**
	 * Input-type code set by setInputType and read only when showInput builds a text-field
	 * overlay, so it must be set before that call.
	 */
	private int inputType;
	private EditText inputField=null	;
	/**
	 * InputClickListener compares the clicked view against these two buttons to tell OK from
	 * Cancel.
	 */
	Button okButton=null;
	Button cancelButton=null;
	private TextView infoView=null;
	private FrameLayout extraInfoLayout=null;
	
	private String choiceMode=null;
	private String infoText=null;
	private String initialText=null;
	            	
	/**
	 * Index 0 is the public choice and index 1 the private one; submitInput maps a checked box 0
	 * to chatMode 0 and anything else to 1.
	 */
	CheckBox[] modeCheckBoxes=null;
	
	private int chatMode=0;
	
	/**
	 * Receives the final text through write; its concrete type (TextField, ScrollLabel, ChatPanel)
	 * decides how the field is set up and whether history is used.
	 */
	LogSink inputHandler=null;
	
	private boolean faceMode=false;
	 
	private BitmapImage[] faces=null;
	
	private String[] faceNames = null;
	
    /**
     * Each listener is created once per activity and shared by both checkboxes or both buttons.
     */
    private CompoundButton.OnCheckedChangeListener checkListener=new CheckBoxSyncListener(this)	;		
	private View.OnClickListener clickListener=new InputClickListener(this);
	
	
	/**
	 * Only stores the arguments; no view is built until onCreate or showInput runs.
	 */
	public ChatInputActivity(boolean faceMode,BitmapImage[] faces,String[] faceNames,int chatMode,String info,String initText,LogSink handler){
		this.faceMode=faceMode;
		this.faces=faces;
		this.faceNames = faceNames;
		this.choiceMode=null;
		this.chatMode=chatMode;
		this.infoText=info;
		this.initialText=initText;
		this.inputHandler=handler;
		if(this.faceMode){
		  if(choiceMode != null && faces!= null && faceNames!=null){
			  choiceMode = null;
		  }
        }
		
	}
	
	
	//////////////////////////////////////记录输入的文本///////////////////////
	 String [] historyItems;

	/**
	 * Puts currentText at the front of the history held in record 1 of the "_input_new" store as
	 * two UTF strings: the tag "INPUTTEXT" and every entry joined by the "!@#qp#@!" separator,
	 * newest first. Any exception is swallowed, and once opened the store is closed in finally.
	 */
	public static void saveHistory(String currentText){
		RecordStore recStore = null;
		try{
		   recStore=RecordStore.openStore("_input_new");
		   ByteArrayInputStream stream;
		   DataInputStream dataInputStream;
		   
		   //从记录库中获取历史值，如果没有，则清空数组
	       int recordCount = recStore.getRecordCount();
	       String [] hItems = null;
	       String historyInput;
		   if(recordCount>0){
			   byte [] items = recStore.getRecord(1); 
			   stream = new ByteArrayInputStream(items);
			   dataInputStream = new DataInputStream(stream);
			   String itemName=dataInputStream.readUTF();
			   historyInput=dataInputStream.readUTF();
			   if("INPUTTEXT".equals(itemName)){
			      hItems = historyInput.split("!@#qp#@!");
			      // With 20 entries the last one is cut off before the new text is prepended, so
			      // the count stays at 20.
			      if(hItems.length>=20){
			    	  historyInput=historyInput.substring(0,historyInput.lastIndexOf("!@#qp#@!"));
			      }
			      // Example: stored "b!@#qp#@!c" and current "a" give "a!@#qp#@!b!@#qp#@!c".
			      historyInput = currentText + "!@#qp#@!" + historyInput;
			   }
			   dataInputStream.close();
			   stream.close();
		   }else{
			   // With no record yet the history is just the current text.
			   historyInput=currentText;
		   }
		   
		   //判断当前词组是否是无效词组
		   boolean saveText = true;
		   // The new history is built before these checks and is written only if the text is not
		   // blank and not already present.
		   if(currentText == null || currentText.trim().equals("") || currentText.length()<=0){
			   saveText = false;
		   }
		   
		   if(hItems != null){
			   //判断当前输入的词是否已经存在
			   for(int k=0;k<hItems.length;k++){
				  // An exact, case-sensitive match; a duplicate leaves the stored history as it
				  // was instead of moving it to the front.
				  if(currentText.equals(hItems[k])){
					  saveText = false;
					  break;
				  }
			   }
		   }
		   
		   //保存数据到数据存储库
		   if(saveText){
		       ByteArrayOutputStream bytStream = new ByteArrayOutputStream();
		       DataOutputStream dataOutputStream = new DataOutputStream(bytStream);
		       dataOutputStream.writeUTF("INPUTTEXT");
		       dataOutputStream.writeUTF(historyInput);
		       byte item[] = bytStream.toByteArray();
		       // Record 1 is overwritten once it exists; addRecord runs only for the first save.
		       if (recStore.getRecordCount() > 0)
		           recStore.setRecord(1, item, item.length);
		       else
		           recStore.addRecord(item, item.length);
		       dataOutputStream.close();
		       bytStream.close();
		   }
		}catch(Exception e){
		}finally{
			if(recStore!=null)
				recStore.closeStore();
		}
		
	}
	
	

	              
	/**
	 * Takes effect only for a showInput call made after it.
	 */
	public final void setInputType(int it){
		this.inputType=it;;
	}
	
	/**
	 * Filtered history entries for the list; rebuilt by showInput and InputTextWatcher, cleared on
	 * focus loss.
	 */
	List suggestions;
	
	/**
	 * Overlays added to the game activity by showSuggestions; the text watcher removes and nulls
	 * them before each refresh and the focus listener on focus loss.
	 */
	public FrameLayout listContainer;
	
	public FrameLayout shadowContainer;
	
	/**
	 * Geometry from the last showInput, kept so InputTextWatcher can redraw the list at the same
	 * place.
	 */
	int inputX;
	
	int inputY;
	
	int inputWidth;
	int	inputHeight;
	
	int textSize;
	
	
	/**
	 * Does nothing when suggestions is null or empty. Otherwise adds two overlays to the game
	 * activity, a gray shadow and a white list above it, each placed by left and top padding and
	 * shifted up by GameConfig.errorCount so they follow the lifted field. Every call adds new
	 * containers, so callers remove the old ones first.
	 */
	public final void showSuggestions(int x,int y,int width,int height,int textSize){
		if(suggestions!=null&&suggestions.size()>0){
			ListView candidateList=new ListView(GameActivity.activityContext);
			candidateList.setDivider(new ColorDrawable(0));
			candidateList.setHorizontalScrollBarEnabled(false);
			candidateList.setCacheColorHint(0);
			ArrayList listItems=new ArrayList();
			for(int i=0;i<suggestions.size();i++){
				// Each row is a map under "itemText", the key that the adapter's from and to
				// arrays bind to the row's text view.
				HashMap detail=new HashMap();
				detail.put("itemText", (String)suggestions.get(i));
				listItems.add(detail);
			}
			
			TextItemAdapter listAdapter=new TextItemAdapter(GameActivity.activityContext,
				 listItems,
				 GameActivity.getResourceIdentifier("simple_list_items", "layout"),
				 new String[]{"itemText"},
				 new int[]{GameActivity.getResourceIdentifier("itemText", "id")});
			candidateList.setAdapter(listAdapter);
			listAdapter.setItemHeight(height-1);
			// Pixel size divided by screen density, as for the edit field in showInput.
			listAdapter.setTextSize((int)(textSize/this.density));
			
			View temp=listAdapter.getView(0, null, null);
			listAdapter.notifyDataSetChanged();
			candidateList.setOnItemClickListener(new CandidateClickListener(this));
			candidateList.setBackgroundColor(Color.WHITE);
			
			ImageView shadow = new ImageView(GameActivity.activityContext);
			shadow.setBackgroundColor(Color.GRAY);
			
			shadowContainer=new FrameLayout((GameActivity)GameActivity.activityContext);
	        shadowContainer.addView(shadow);
	        // The shadow starts 3 px left of and 1 px above the list added below, so a gray edge
	        // shows around it.
	        shadowContainer.setPadding(x-4,y+height+1-GameConfig.errorCount,0,0);
	        
	        // The container is sized for at most four rows.
	        int listHeight=0;
	        if(suggestions.size()>4){
	        	listHeight=4;
	        }else{
	        	listHeight=suggestions.size();
	        }
	        ViewGroup.LayoutParams shadowP=new ViewGroup.LayoutParams(x+width+3, listHeight*height+height+y+4-GameConfig.errorCount);
	        
	        
	        ((GameActivity)GameActivity.activityContext).addContentView(shadowContainer,shadowP);
	        
	        
			listContainer=new FrameLayout((GameActivity)GameActivity.activityContext);
	        listContainer.addView(candidateList);
	        listContainer.setPadding(x-1,y+height+2-GameConfig.errorCount,0,0);

	        // The height covers the top padding plus the rows. Example: 6 entries, height 40, y
	        // 100, errorCount 0: listHeight 4, top padding 142, height 4*40+40+100+3=303, leaving
	        // 161 px for four 40 px rows.
	        ViewGroup.LayoutParams listP=new ViewGroup.LayoutParams(x+width, listHeight*height+height+y+3-GameConfig.errorCount);
	        
	        ((GameActivity)GameActivity.activityContext).addContentView(listContainer,listP);
	        
	        // Reset to false by the focus listener on focus loss.
	        popupShown = true; 
	        
		}
	}
	
	
	/**
	 * The overlay holding the edit field and the black bar laid below a lifted field; both are
	 * removed on focus loss.
	 */
	public FrameLayout inputContainer;
	public FrameLayout bottomBar;
	
	/**
	 * Shows the overlay field at x,y with pixel size, length limit and suggestion switch alpha
	 * ("on" enables history suggestions). Order matters: the handler's text is cleared, listeners
	 * are attached, the view is added and only then is focus requested, which fires
	 * InputFocusListener to raise the keyboard.
	 */
	public final void showInput(int x,int y,int width,int height,int textSize,int maxLength,String alpha){
		// At lastLevel 2 no overlay is built and implementsPlugin takes the input instead.
		if(GameConfig.lastLevel==2){
			implementsPlugin(this, null);
		}else{
			inputX=x;
			inputY=y;
			inputWidth=width;
			inputHeight=height;
			this.textSize=textSize;
		  
			this.suggestSetting=alpha;
		    
			InputEditText inputInner=new InputEditText((GameActivity)GameActivity.activityContext);
			
			GameConfig.editText=inputInner;
			
			DisplayMetrics dm = new DisplayMetrics();
			((GameActivity)GameActivity.activityContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			this.density = dm.density;
		    
			// gameHeight is the screen height: the field counts as low if y lies below
			// one third of it minus the field height.
			int _isPortrit=GameConfig.gameHeight;

			// textSize is in pixels; e.g. 30 px at density 2.0 becomes 15.
			inputInner.setTextSize((int)(textSize/this.density));
			inputInner.setText(initialText);

			
			// maxLength caps the number of characters the field accepts.
			InputFilter inf=new InputFilter.LengthFilter(maxLength);
			inputInner.setFilters(new InputFilter[]{inf});

			// Only text fields get a single line and a keyboard type from inputType; other
			// handlers get a multi-line field with text at the top.
			if(this.inputHandler instanceof TextField){
				inputInner.setSingleLine();
				switch(this.inputType){
					//数字
					case 2:{
						inputInner.setInputType(InputType.TYPE_CLASS_NUMBER );
						break;
					}
					//EMAILADDR
					case 1:{
						inputInner.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS  );
						break;
					}
					//PHONENUMBER
					case 3:{
						inputInner.setInputType(InputType.TYPE_CLASS_PHONE  );
						break;
					}
					//URL
					case 4:{
						inputInner.setInputType(InputType.TYPE_TEXT_VARIATION_URI  );
						break;
					}
					//DECIMAL
					case 5:{
						inputInner.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL  );
						break;
					}
					//PASSWORD
					case 65536:{
						inputInner.setInputType(129  );
						break;
					}
					//ANY
					case 0:{
						inputInner.setInputType(InputType.TYPE_CLASS_TEXT  );
						break;
					}
					// Unknown codes fall back to plain text, as 0 does.
					default:
						inputInner.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}else{
				inputInner.setGravity(Gravity.TOP) ;
			}
			// The handler's display is blanked before the overlay appears; it gets the text back
			// through write on focus loss.
			if (inputHandler != null) {
				if(inputHandler instanceof TextField){
		          ((TextField)inputHandler).setDisplayText("");
				}else if(inputHandler instanceof ScrollLabel){
					((ScrollLabel)inputHandler).setTextAndRelayout("");
				}
			}
			
			
			Object imManager = null;		
			try {
			  // If the InputMethodManager cannot be had the method returns before any view is
			  // added, leaving the handler's text already cleared.
			  imManager = GameActivity.activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			} catch(Exception e) {
			  e.printStackTrace();
			  return;
			}
			
			// The manager's class is kept so InputFocusListener and SoftInputShowTask can call
			// showSoftInput and hideSoftInputFromWindow by reflection.
			final Class imClass = imManager.getClass();
			treeObserver=((GameActivity)GameActivity.activityContext).getWindow().getDecorView().getViewTreeObserver();
			layoutListener=new ImeLayoutWatcher(this);			
			
			// While GameConfig.isBusy is set the watcher is created but not registered.
			if(!GameConfig.isBusy){
	            treeObserver.addOnGlobalLayoutListener(layoutListener);
			}
			
	        // These listeners must be attached before requestFocus below so the first focus gain
	        // is seen.
	        inputInner.addTextChangedListener(new InputTextWatcher(this,inputInner));
			inputInner.setOnFocusChangeListener(new InputFocusListener(this, imClass, imManager, inputInner));
						
			inputContainer=new FrameLayout((GameActivity)GameActivity.activityContext);
			inputInner.setOnKeyListener(new BackEnterKeyListener(this, inputInner));
			inputInner.setOnClickListener(new ToggleClickListener(this));
			inputContainer.addView(inputInner);
			
			ViewGroup.LayoutParams p3;
	        // When the field is low, errorCount records how far the overlay was lifted so later
	        // padding and the suggestion list subtract it. Example: y=500, height=40,
	        // gameHeight=900: errorCount=500+40-300=240 and the field is padded to 300-40-10=250.
	        if (y > _isPortrit / 3 - height) {
	            if (!GameConfig.isBusy) {
	                if (GameConfig.autoRefresh || GameConfig.errorCount==0) {
	                    GameConfig.isNetworkBusy = true;
	                    // With suggestions on, the field moves to 5 px from the top and errorCount
	                    // becomes y-15, so the list drawn at y+height+2-errorCount lands just
	                    // under it. Example: y=500, height=40: errorCount=485, list top at 57.
	                    if ("on".equals(this.suggestSetting)) {
	                        GameConfig.errorCount = y - 15;
	                        inputContainer.setPadding(x - 8,5,0, 0);
	                        p3 = new ViewGroup.LayoutParams(
	                                x + width + 8,
	                                height + 15 + 16);
	                    } else {
	                        GameConfig.errorCount = y + height - _isPortrit / 3;
	                        inputContainer.setPadding(x - 8, _isPortrit / 3 - height - 10, 0, 0);
	                        p3 = new ViewGroup.LayoutParams(
	                                x + width + 8,
	                                _isPortrit / 3 + 16);
	                    }
	                }else {
	                    // autoRefresh is off and an earlier call left errorCount nonzero, so that
	                    // lift is reused instead of recomputed.
	                    inputContainer.setPadding(x - 8, y - 10- GameConfig.errorCount, 0,0);
	                    p3 = new ViewGroup.LayoutParams(
	                            x + width + 8,
	                            y + height + 16- GameConfig.errorCount);
	                }
	            }else {
	                // While busy no lift is applied and the field sits at its own y.
	                GameConfig.errorCount = 0;
	                inputContainer.setPadding(x - 8,y - 10, 0,0);
	                p3 = new ViewGroup.LayoutParams(
	                        x + width + 8,
	                        y + height + 16);
	            }
	        }else{
	            // A field already high enough moves only with suggestions on; otherwise errorCount
	            // is reset to 0 and the field stays in place.
	            if (GameConfig.autoRefresh || GameConfig.errorCount==0) {
	                if ("on".equals(this.suggestSetting)) {
	                    GameConfig.isNetworkBusy = true;
	                    GameConfig.errorCount = y - 15;
	                    inputContainer.setPadding(x - 8,5, 0, 0);
	                    p3 = new ViewGroup.LayoutParams(
	                            x + width + 8,
	                            height + 15 + 16);
	                } else {
	                    GameConfig.errorCount = 0;
	                    inputContainer.setPadding(x - 8,y - 10, 0, 0);
	                    p3 = new ViewGroup.LayoutParams(
	                            x + width + 8,
	                            y + height + 16);
	                }
	            }else {
	                // Reuses the lift kept from an earlier call, as in the lower case.
	                inputContainer.setPadding(x - 8,y - 10- GameConfig.errorCount, 0, 0);
	                p3 = new ViewGroup.LayoutParams(
	                        x + width + 8,
	                        y + height + 16- GameConfig.errorCount);
	            }
	        }
			((GameActivity)GameActivity.activityContext).addContentView(inputContainer, p3);
			inputInner.setBackgroundColor(Color.TRANSPARENT);		     
			// Gaining focus fires InputFocusListener, which shows the keyboard and starts the
			// timer task.
			inputInner.requestFocus();
			inputInner.setFocusableInTouchMode(true);
			inputInner.requestFocusFromTouch();
			
			if(this.inputHandler instanceof TextField&&"on".equals(this.suggestSetting)){
				/////////////////////搜索数据库
				if(historyItems==null){
					// History is read once into historyItems and kept until focus loss clears it;
					// an empty or unreadable store leaves it null and no list is shown.
					RecordStore recStore=null;
					try{
					   recStore=RecordStore.openStore("_input_new");
					   ByteArrayInputStream stream;
					   DataInputStream dataInputStream;

					   int recordCount = recStore.getRecordCount();
					   byte[] items;
					   if(recordCount>0){

					       items = recStore.getRecord(1); 

					       stream = new ByteArrayInputStream(items);
						   dataInputStream = new DataInputStream(stream);
						   String itemName=dataInputStream.readUTF();
						   String historyInput=dataInputStream.readUTF();
						   if("INPUTTEXT".equals(itemName)){
						      historyItems = historyInput.split("!@#qp#@!");
						   }
					       dataInputStream.close();
					       stream.close();
					   }
					}catch(Exception e){
					}finally{
						if(recStore!=null)
							recStore.closeStore();
					}
				}
			    if(historyItems != null){
			       suggestions = new ArrayList();
				   for(int i=0; i<historyItems.length; i++){
						// A blank field lists every entry; otherwise entries whose lowercase text
						// starts with the lowercase field text are kept, e.g. "He" matches "hello"
						// and "HEY".
						if("".equals(inputInner.getText().toString().trim())){//全部
							suggestions.add(historyItems[i]);
						}else if(historyItems[i].toLowerCase().startsWith(inputInner.getText().toString().toLowerCase())){//开头匹配
							suggestions.add(historyItems[i]);
						}
				   }
				   showSuggestions(x, y, width, height, textSize);
			    }
			}
			
			
			if (GameConfig.autoRefresh || GameConfig.errorCount == 0) {
				
			}else { 
				// The check above runs after the layout step, so errorCount may already hold the
				// value just set there.
				bottomBar = new FrameLayout((GameActivity)GameActivity.activityContext);
				TextView tv1 = new TextView((GameActivity)GameActivity.activityContext);
				bottomBar.addView(tv1);
				// Black bar under the lifted field, padded down to gameHeight-errorCount;
				// gameWidth is used as its width.
				bottomBar.setPadding(0,GameConfig.gameHeight-GameConfig.errorCount,0,0);
				tv1.setBackgroundColor(Color.BLACK);
				ViewGroup.LayoutParams p6 = new ViewGroup.LayoutParams(GameConfig.gameWidth,GameConfig.gameHeight);
				((GameActivity)GameActivity.activityContext).addContentView(bottomBar,p6);
			}
			
	        
		}
	}
	
	/**
	 * Holds the timer of the current FilterDelayTask or SoftInputShowTask; each task cancels it on
	 * its first run, and a new timer replaces it on each focus gain or accepted text change.
	 */
	Timer filterTimer;
	
    ViewTreeObserver treeObserver;
    
    ImeLayoutWatcher layoutListener = null;
    
    
    /**
     * Set true by the timer tasks about 500 ms after they start; set false when a refilter begins
     * or focus is lost.
     */
    boolean filterReady;
    
    boolean popupShown;
    
    /**
     * Time of the last text change that triggered a refilter; the watcher ignores changes less
     * than 500 ms after it.
     */
    long lastChangeTime;
    
    /**
     * The alpha argument of showInput; "on" enables history suggestions.
     */
    String suggestSetting=null;

	
	/**
	 * point true sends the dialog field's text to the handler, false sends null. Before that
	 * chatMode is refreshed from the checkboxes when they were loaded. This reads inputField from
	 * onCreate, not the overlay field.
	 */
	public final void submitInput(boolean point){
		if(modeCheckBoxes!=null){
			chatMode = modeCheckBoxes[0].isChecked()?0:1;
	    }
										
		if(this.inputHandler!=null){
		    this.inputHandler.write(point?inputField.getText().toString():null) ;
		}
	}
	
	/**
	 * Set from the display in showInput; until then showSuggestions uses sizes as given.
	 */
	private float density=1.0f;
	
	private String currentText="";
	
	public String resultText="";
	
	/**
	 * Fills the plugin's dialog layout, looking each view up through GameActivity.activityContext.
	 * Buttons get labels and text size only when both are found; a missing info view or field
	 * throws, and the catch logs it and calls finish().
	 */
	@Override
	public final void onCreate(Bundle icicle) {
		try{
		setContentView(this.getLayoutId("chat_input_box"));
		inputField = (EditText)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("chat_input_field","id"));
        okButton = (Button)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("input_ok","id"));
        cancelButton = (Button)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("input_cancel","id"));
        infoView = (TextView)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("input_info","id"));
        if(cancelButton!=null&&okButton!=null){
            okButton.setOnClickListener(clickListener);
	        cancelButton.setOnClickListener(clickListener);
	        okButton.setTextSize(GameConfig.fontCache.getTextSize());
	        cancelButton.setTextSize(GameConfig.fontCache.getTextSize());
	        okButton.setText(StringResources.getStringByKey("ok"));
	        cancelButton.setText(StringResources.getStringByKey("cancel"));
        }
        infoView.setTextSize(GameConfig.fontCache.getTextSize());
        inputField.setTextSize(GameConfig.fontCache.getTextSize());

        // Without info text a default prompt from StringResources is shown.
        if(infoText!=null){
           infoView.setText(infoText.subSequence(0, infoText.length()));
        }else{
           infoView.setText(StringResources.getStringByKey("your_words"));
        }
        if(initialText!=null){
           inputField.setText(initialText.subSequence(0, initialText.length()));
        }
        inputField.requestFocus();


		if (choiceMode != null) {
			// 加载选择框   
			modeCheckBoxes = new CheckBox[2];
			modeCheckBoxes[0] = (CheckBox)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("choice_public","id"));
			modeCheckBoxes[1] = (CheckBox)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("choice_private","id"));
	        TextView tv1 = (TextView)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("choice_public_info","id"));
	        TextView tv2 = (TextView)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("choice_private_info","id"));
	        tv1.setText(StringResources.getStringByKey("public_say"));
	        tv2.setText(StringResources.getStringByKey("private_say"));
	        LinearLayout checkLayout = (LinearLayout)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("chat_mode_layout","id"));
	        checkLayout.setVisibility(View.VISIBLE);
	        
	        modeCheckBoxes[0].setOnCheckedChangeListener(checkListener);
			modeCheckBoxes[1].setOnCheckedChangeListener(checkListener);
			
			// chatMode 1 checks the private box; any other value is forced to 0 and checks the
			// public one.
			if(this.chatMode==1){
			   modeCheckBoxes[0].setChecked(false);
			   modeCheckBoxes[1].setChecked(true);
			}else{
			  chatMode = 0;
			  modeCheckBoxes[0].setChecked(true);
			  modeCheckBoxes[1].setChecked(false);
			}		
        }else if(faceMode&&faces!=null&&faceNames!=null){
        	extraInfoLayout=(FrameLayout)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("extrainfo_layout","id"));
        	TextView txt=(TextView)((GameActivity)GameActivity.activityContext).findViewById(GameActivity.getResourceIdentifier("face_info","id"));
        	txt.setVisibility(View.VISIBLE);
        	txt.setText(StringResources.getStringByKey("choose_face"));
        	// FaceGridView is handed the input field along with the names and images.
        	FaceGridView face = new FaceGridView(faceNames,faces,inputField);
        	face.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
            extraInfoLayout.addView(face);
        }

		}catch(Exception e){
			Log.e("ChatUserInputField","Inititial failed"+e.toString());
			finish();
		}
	}
	
	/**
	 * Releases view and handler references; with inputHandler null a later submitInput writes
	 * nothing.
	 */
	@Override
	public final void onDestroy(){
		super.onDestroy();
		this.inputField=null;
		this.okButton=null;
		this.cancelButton=null;
		this.infoView=null;
		
		this.inputHandler=null;
		
		this.modeCheckBoxes=null;
	}
	
	/**
	 * Returns focus to the dialog field on resume, if onCreate found it.
	 */
	@Override
	public final void onResume(){
		super.onResume();
		if(this.inputField!=null){
		   this.inputField.requestFocus();
		}	
	}
	
	@Override
	public final void onStop(){
		super.onStop();
	}
	
}
