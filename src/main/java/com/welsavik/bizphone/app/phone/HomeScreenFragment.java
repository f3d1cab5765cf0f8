/*
 * Runs the home screen, which swaps between three views: a searchable recent-calls list, a dial
 * pad with number suggestions, and a contacts/extensions list, each with its own action bar
 * layout. Lifecycle callbacks start background threads that rebuild the contact map and suggestion
 * list from the device contacts provider, merge cached and server call history, and refresh
 * account settings. Results come back to the UI thread through runOnUiThread, which builds new
 * list adapters. State is shared through static fields here and in Globals, and Handlers stored in
 * Globals let other code post back-press, call-history-refresh and country-code-change messages to
 * this screen.
 */
package com.welsavik.bizphone.app.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.app.phonebook.ui.ContactItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.CountryListSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.ExtensionListItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.SuggestionListItemAdapter;
import com.welsavik.bizphone.app.settings.SettingsScreenActivity;
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.sdk.api.APIResponse;
import com.welsavik.bizphone.sdk.other.Country;
import com.welsavik.bizphone.sdk.other.CountryUtility;
import com.welsavik.bizphone.sdk.other.PhoneNumber;
import com.welsavik.bizphone.util.ActivityUtility;
import com.welsavik.siplib.BroadcastHandler.BroadcastEventReceiver;
import com.welsavik.siplib.SipCommands;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment
{
	public static final int PHONE_STATE_PERMISSION_ID = 1239;
	/**
	 * Millisecond timestamps of the last run of each throttled action. Because they are static
	 * they survive fragment re-creation, so a new instance still honours the same windows: 5 s for
	 * account settings, 500 ms for call-button and list taps, and 60 s for the contact and
	 * suggestion rebuilds.
	 */
	private static long lastUpdateSettings = 0;
	private static long lastCallButtonClick = 0;
    private static long lastBuildContactDatabase = 0;
    private static long lastBuildSuggestionDatabase = 0;
	/**
	 * Set to true just before the auto-logout dialog is posted and cleared when the user confirms
	 * it. While it is true, further settings refreshes that hit an account error do not stack a
	 * second dialog.
	 */
	public static boolean isLogoutPromptShown = false;
	/**
	 * The full dialled number, with any leading "+" and country code. setCurrentlyDisplayedNumber
	 * is the only method here that writes it, and it also splits the value across
	 * textViewCountryCode and numberTextView. The suggestion filter, the country-code handler and
	 * the copy option all read this field rather than the views.
	 */
	public static String currentlyDisplayedNumber = "";

    /**
     * Derived from the stored ring-mode set in updateCallSettingsDisplay and shown as
     * enabled/disabled labels on the dial pad. Both fields are public static, so they keep the
     * last computed state across instances.
     */
    public static boolean switchDNDOn = true;
    public static boolean switchCallForwardingOn = true;
    /**
     * True when the contacts/extensions view was visible at the moment setComponentsVisibility
     * last ran. The back handler uses it to return from the dial pad to that list instead of to
     * the home view.
     */
    private static boolean isComingFromAbList = false;
    /**
     * Set once the first contact database build finishes, whether or not the build succeeded.
     * Until then, showContactExtensionDisplay keeps the loading view rather than showing the
     * empty-contacts view, so an unfinished build is not mistaken for an empty phonebook.
     */
    private static boolean hasBuiltContactDb = false;
    private SuggestionListItemAdapter mAdapterSuggestions;

    public static HomeScreenFragment newInstance()
    {
        return new HomeScreenFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes any items already in the menu, so this screen contributes no options menu.
		// Navigation uses the custom action bar views wired in updateActionBarButtons instead.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The action bar home button is passed to the hosting activity's toggle method. Every
		// other item falls through to the default handling.
		if (id == android.R.id.home) {
            ((HoiioPhoneActivity)getActivity()).toggle();
            return true;
        }

        return super.onOptionsItemSelected(item);
	}
	
	public void onDestroy()
	{
		// Drops pending messages and delayed runnables from every handler this screen posts to, so
		// none of them runs against views after destruction. The Globals handlers stay assigned
		// but empty, and a new view replaces them in onCreateView and initKeypad.
		if(Globals.countryCodeChangeHandler != null)
        {
            Globals.countryCodeChangeHandler.removeCallbacksAndMessages(null);
        }
        if(Globals.refreshCallHistoryHandler != null)
        {
            Globals.refreshCallHistoryHandler.removeCallbacksAndMessages(null);
        }
        if(handlerUpdateSuggestionList != null)
        {
            handlerUpdateSuggestionList.removeCallbacksAndMessages(null);
        }
        if(handlerSetSuggestionVisible != null)
        {
            handlerSetSuggestionVisible.removeCallbacksAndMessages(null);
        }
		super.onDestroy();
	}

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Unregistering here pairs with the registration in onResume, so SIP registration
            // callbacks reach sipEvents only while the screen is in the foreground. Any exception
            // is logged so that pausing carries on.
            sipEvents.unregister(getActivity());
        }
        catch(Exception ex)
        {
            Globals.writeExceptionMsg(ex);
        }
    }

    @Override
	public void onResume()
	{
		super.onResume();

        // Asks the SIP layer for the current account's registration status by its ID URI.
        // Registration results are handled in sipEvents.onRegistration, which updates
        // isSipConnected.
        SipCommands.getRegistrationStatus(getActivity(), Globals.getSipAccount().getIdUri());

        try
        {
            sipEvents.register(getActivity());
        }
        catch(Exception ex)
        {
            Globals.writeExceptionMsg(ex);
        }

		getActivity().getActionBar().setIcon(R.drawable.app_icon_org);
		// Clearing the search box fires its TextWatcher, which refilters the recent list with an
		// empty keyword 500 ms later. This undoes any search that was left in place when the user
		// went away.
		searchEditTextHome.setText("");
        Globals.cleanUpLogFolder();
        // These refresh steps either update views directly or start their own threads. The
        // throttles in refreshAccountSettings, buildContactDatabase and fetchCallHistoryAPI keep
        // repeated resumes from repeating network calls and contacts queries.
        updateActionBarButtons();
        refreshAccountSettings();
        refreshListViewRecent();
        buildContactDatabase();
        refreshExtensionList();
        setAccountAvatars();
        initFirstTimeWelcomeBox();
        showLoginWelcome();
        updateCallSettingsDisplay();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // onResume calls both of these again right after. buildContactDatabase's 60 s throttle
        // skips the second contacts query. refreshListViewRecent does run twice, but its server
        // fetch is gated to once every 4 minutes.
        refreshListViewRecent();
        buildContactDatabase();
        Globals.showOverlayPermissionPrompt(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, then ButterKnife fills the @InjectView fields.
		// Every init call below reads those fields, so injection has to happen first.
		View rootView = inflater.inflate(R.layout.home_screen_layout, null);
		ButterKnife.inject(this, rootView);
		// The screen starts on the home view: both the dial pad and the contacts/extensions list
		// are hidden.
		setComponentsVisibility(false, false);
		updateActionBarButtons();
		initFirstTimeWelcomeBox();
		initKeypad();
		initContactExtScreen();
		initHomeListView();
		
		// A handler left by an earlier instance is emptied and replaced, so back-press messages
		// posted through Globals reach this instance's views.
		if(Globals.backPressedHandler != null)
    	{
			Globals.backPressedHandler.removeCallbacksAndMessages(null);
    	}
		Globals.backPressedHandler = new Handler()
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            // back pressed message
	            if(msg.what == 1234)
	            {
                    // Back steps out one level. The dial pad closes to the contacts/extensions
                    // list if it was opened from there, otherwise to home. The list closes to
                    // home. On the home view the task moves to the background instead of finishing
                    // the activity.
                    if(dialPadView.getVisibility() == View.VISIBLE)
                    {
                        if(isComingFromAbList)
                        {
                            setComponentsVisibility(false, true);
                        }
                        else
                        {
                            setComponentsVisibility(false, false);
                        }
                    }
                    else if(contactExtensionView.getVisibility() == View.VISIBLE)
                    {
                        setComponentsVisibility(false, false);
                    }
                    else
                    {
                        getActivity().moveTaskToBack(true);
                    }
                    // Reset after every back press, so that the next time the dial pad is opened
                    // from home, back does not return to the list.
                    isComingFromAbList = false;
	            }
	        }
	    };

		return rootView;
	}

    private void initFirstTimeWelcomeBox()
    {
        // Fills the account info box with the user's mobile number, full name and the current
        // account's name. Any failure is only logged, so the rest of view creation continues.
        try
        {
            UserSettings userSettings = UserSettings.currentUserSettings();
            userMobile.setText(userSettings.getMobile());
            userFullName.setText(userSettings.getFullName());
            companyName.setText(AccountsController.getCurrentAccount().getName());
        }
        catch(Exception ex)
        {
            Globals.writeLogMsg("initFirstTimeWelcomeBox error: " + ex.toString());
        }

        setAccountAvatars();
    }

    private void initKeypad()
    {
    	// Globals.initDefaultUIVars must run first, because the size math below reads its dialpad
    	// width and height values.
    	Globals.initDefaultUIVars(getResources());
        numberTextView.setSelected(true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Numpad ImageButtons are sized from the screen width. Multiplication is done before
        // division to keep integer precision. Example: with deviceWidth 1080 and digit dimensions
        // 300 wide by 200 high, each digit button gets width 360 and height (200*1080/300)/3 =
        // 720/3 = 240. The call button takes the full 1080 width, with height scaled by its own
        // height/width ratio.
        final int deviceWidth = displaymetrics.widthPixels;
        
        ViewGroup viewGroup = (ViewGroup)dialPadView.findViewById(R.id.numPad);
        for(int i=0; i<viewGroup.getChildCount(); i++) 
        {
        	View currentView = viewGroup.getChildAt(i);
        	if(currentView instanceof ImageButton)
        	{
        		ViewGroup.LayoutParams params = currentView.getLayoutParams();
            	// Every ImageButton child must carry a tag, because getTag().toString() is called
            	// on each one. The tag "=" marks the call button. All other tags are the
            	// characters entered into the number.
            	if(currentView.getTag().toString().equals("="))
            	{
            		params.width = deviceWidth;
            		params.height = (params.width * Globals.dialpadCallBtnHeight) / Globals.dialpadCallBtnWidth;
            		currentView.setLayoutParams(params);
            	}
            	else
            	{
            		params.width = deviceWidth/3;
            		params.height = ((Globals.dialpadDigitBtnHeight * deviceWidth)/Globals.dialpadDigitBtnWidth)/3;
            		currentView.setLayoutParams(params);
            	}
            	
            	// Every numpad button routes to digitButtonClicked, which decides what to do from
            	// the button's tag.
            	currentView.setOnClickListener(new View.OnClickListener()
            	{
					@Override
					public void onClick(View v)
					{
						digitButtonClicked(v);
					}
            	});
        	}
        }

        // The suggestion adapter has to exist before setSuggestionVisible runs, because that
        // method reads listSuggestions.getAdapter().getCount().
        updateSuggestionDisplay();
        setSuggestionVisible (false);
        resetNumberDisplay();
        updateCallSettingsDisplay();
        
        if(Globals.refreshCallHistoryHandler != null)
    	{
    		Globals.refreshCallHistoryHandler.removeCallbacksAndMessages(null);
    	}
    	// The callback thread in digitButtonClicked posts to this handler once its request
    	// finishes. The handler shows the loading view in place of the empty view, then rebuilds
    	// the recent list through refreshListViewRecent.
    	Globals.refreshCallHistoryHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // refresh call history message, unless the user has left this screen meanwhile
                if(msg.what == Globals.EXTRA_MESSAGE_REFRESH_CALL_HISTORY && getActivity() != null)
                {
                	getActivity().runOnUiThread(new Runnable()
                	{
						@Override
						public void run()
						{
							try
				            {
				            	listRecent.setEmptyView(loadingViewHome);
				                emptyViewHome.setVisibility(View.GONE);
				            }
				            catch(Exception ex)
				            {
				            	Globals.writeExceptionMsg(ex);
				            }
				            
							refreshListViewRecent();
						}
                	});
                }
            }
        };
        
        if(Globals.countryCodeChangeHandler != null)
    	{
    		Globals.countryCodeChangeHandler.removeCallbacksAndMessages(null);
    	}
    	Globals.countryCodeChangeHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // country code changed message
                if(msg.what == Globals.EXTRA_MESSAGE_COUNTRY_CODE_CHANGE)
                {
                	// Only the country code of the displayed number is replaced. The old prefix is
                	// cut off using the length of the code view's text, including its "+".
                	// Example: "+6591234567" shown as "+65", new code 60: substring(3) leaves
                	// "91234567", giving "+6091234567". With no code shown, the length is 0 and
                	// the whole number is prefixed, e.g. "91234567" becomes "+6091234567".
                	UserSettings userSettings = UserSettings.currentUserSettings();
                	userSettings.setCountryCode(Globals.lastSelectedCountryCode);
                	String newNumber = "+" + Globals.lastSelectedCountryCode + currentlyDisplayedNumber.substring(textViewCountryCode.getText().length());
        			setCurrentlyDisplayedNumber (newNumber);
        			// The name is cleared because the changed number no longer belongs to the
        			// chosen contact.
        			Globals.lastCalledContactName = "";
        			textViewName.setText("");
                }
            }
        };
    
        listSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    		    // Suggestion rows are the JSONObjects built in buildSuggestionList, with
    		    // contactName and contactNumber keys. A tap loads both into the dial pad and
    		    // closes the suggestion list.
    		    JSONObject jsonObject = (JSONObject)listSuggestions.getItemAtPosition(position);
				try
				{
				    String contactName = jsonObject.getString("contactName");
				    String contactNumber = jsonObject.getString("contactNumber");
				    HomeScreenFragment.this.setCurrentlyDisplayedNumber(contactNumber);
                    textViewName.setText(contactName);
                    setSuggestionVisible(false);
				}
                catch(Exception ex)
                {
                    Globals.writeLogMsg(ex.toString());
                }
    		}
        });
    }

    private void initHomeListView()
    {
    	// The home search keyword starts empty. The recent list is then set up with its loading
    	// view, scroll behaviour and debounced search.
    	lastSearchKeywordHome = "";
    	setupListViewRecent();

		listRecent.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long myLong)
		    {
		    	// A 500 ms debounce shared, through the static lastCallButtonClick, with the
		    	// contacts list and the dial pad call button. A second tap on any of them within
		    	// that window is logged and dropped.
		    	long msPassed = System.currentTimeMillis() - lastCallButtonClick;
	    		if(msPassed < 500)
	    		{
	    			Globals.writeLogMsg("Will not accept list view click. ms passed: " + msPassed);
	    			return;
	    		}
	    		else
	    		{
	    			lastCallButtonClick = System.currentTimeMillis();
	    		}
	    		
		    	try
				{
			    	JSONObject jsonObject = (JSONObject)listRecent.getItemAtPosition(myItemInt);
			    	// Header rows are the entries that carry a "header" key. They are ignored
			    	// here.
			    	if(!jsonObject.has("header"))
			    	{
                        hideKeyboard();
                        PhoneNumber calledAddress = new PhoneNumber(jsonObject.getString("number"));
                        String contactName = jsonObject.getString("name");
                        // The "unknown" placeholder name is treated as no name, so the dial pad
                        // shows an empty name label.
                        if (contactName == null || contactName.equals(HomeScreenFragment.this.getString(R.string.phone_unknown)))
                        {
                            contactName = "";
                        }

                        String number = calledAddress.getRawNumber();
                        if(number.length() > 0)
                        {
                            // Numbers longer than 5 characters open in the dial pad for review
                            // before calling. Numbers of 1 to 5 characters go straight to the SIP
                            // calling UI, with the name looked up from contacts and the "?"
                            // not-found result cleared. Example: "201" is called at once, while
                            // "91234567" opens the dial pad.
                            if(number.length() > 5)
                            {
                                setDialpadDefaultNumber(contactName, number);
                                setComponentsVisibility(true, false);
                            }
                            else
                            {
                                Globals.lastCalledContactNumber = number;
                                Globals.lastCalledContactName = Globals.getContactDisplayNameByNumber(number);
                                if(Globals.lastCalledContactName.equals("?"))
                                {
                                    Globals.lastCalledContactName = "";
                                }

                                Globals.showSIPCallingUIToNumber(getActivity(), calledAddress);
                            }
                        }
			    	}
				}
			    catch(Exception ex)
			    {
			    	Globals.writeLogMsg(ex.getMessage());
			    }
		    }
		});
    }

    private void initContactExtScreen()
    {
    	// The list view is set up first, so the click listener below works on a list that already
    	// shows its loading state and debounced search.
    	setupListViewAB();
		
		listContactExt.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long myLong)
		    {
		    	// Shares the same 500 ms debounce as the recent list and the call button.
		    	long msPassed = System.currentTimeMillis() - lastCallButtonClick;
	    		if(msPassed < 500)
	    		{
	    			Globals.writeLogMsg("Will not accept list view click. ms passed: " + msPassed);
	    			return;
	    		}
	    		else
	    		{
	    			lastCallButtonClick = System.currentTimeMillis();
	    		}
	    		
		    	try
				{
			    	JSONObject jsonObject = (JSONObject) listContactExt.getItemAtPosition(myItemInt);
			    	if(!jsonObject.has("header"))
			    	{
                        hideKeyboard();
                        // The contacts tab looks up numbers by display name in
                        // Globals.numberForContactNames. With more than one number a chooser
                        // dialog opens, with exactly one the number loads straight into the dial
                        // pad, and with none or no map entry a toast is shown.
                        if(getContactRadioButton().isChecked())
                        {
                        	final String contactName = jsonObject.getString("name");
                            if(Globals.numberForContactNames.containsKey(contactName))
                            {
                                final ArrayList<String> numbers = Globals.numberForContactNames.get(contactName);
                                if(numbers.size() > 1)
                                {
                                    final String[] numToDisplay = new String[numbers.size()];
                                    numbers.toArray(numToDisplay);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(contactName)
                                    .setItems(numToDisplay, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        	callContactNumber(contactName, numToDisplay[which]);
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else if(numbers.size() == 1)
                                {
                                    callContactNumber(contactName, numbers.get(0));
                                }
                                else
                                {
                                	Globals.showToastMessage(getActivity(), getString(R.string.msg_contact_no_num));
                                }
                            }
                            else
                            {
                                Globals.showToastMessage(getActivity(), getString(R.string.msg_contact_no_num));
                            }
                        }
                        else
                        {
                        	// The extensions tab calls the extensionKey directly through the SIP
                        	// UI. The extension label is used as the caller name, and a contact
                        	// lookup by number is the fallback when the label is empty.
                        	String extNumber = jsonObject.getString("extensionKey");
                        	String contactName = jsonObject.getString("extensionLabel");
                            PhoneNumber calledAddress = new PhoneNumber (extNumber);
                            
                            Globals.lastCalledContactNumber = extNumber;
        					Globals.lastCalledContactName = contactName;
        					if(Globals.lastCalledContactName.equals(""))
        					{
        						Globals.lastCalledContactName = Globals.getContactDisplayNameByNumber (extNumber);
                    			if(Globals.lastCalledContactName.equals("?"))
                    			{
                    				Globals.lastCalledContactName = "";
                    			}
        					}
        					
        					Globals.showSIPCallingUIToNumber(getActivity(), calledAddress);
                        }
			    	}
				}
			    catch(Exception ex)
			    {
			    	Globals.writeLogMsg(ex.getMessage());
			    }
		    }
		});
    }

    private ImageButton getSettingsButton()
    {
        // Each of these getters searches the action bar's current custom view. Because the home
        // and contacts layouts are swapped in setComponentsVisibility, findViewById returns null
        // for ids that the layout currently shown does not contain, and callers check for null to
        // tell which layout is up.
        return (ImageButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.top_settings_icon));
    }
    private ImageButton getSettingsButton2()
    {
        return (ImageButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.top_settings_icon2));
    }
    private ImageButton getKeypadButton()
    {
        return (ImageButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.top_keypad_icon));
    }
    private ImageButton getKeypadButton2()
    {
        return (ImageButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.top_keypad_icon2));
    }
    SegmentedGroup getSegmentedControl()
    {
        return (SegmentedGroup)(getActivity().getActionBar().getCustomView().findViewById(R.id.tabContactExtensionSelect));
    }
    RadioButton getContactRadioButton()
    {
        return (RadioButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.tabContactRadio));
    }
    RadioButton getExtensionRadioButton()
    {
        return (RadioButton)(getActivity().getActionBar().getCustomView().findViewById(R.id.tabExtensionRadio));
    }

    private void setComponentsVisibility(final boolean dialPad, final boolean contactExtension)
    {
        // This has to be recorded now, because view visibility only changes in the posted runnable
        // below.
        isComingFromAbList = contactExtensionView.getVisibility() == View.VISIBLE;
        // Opening the dial pad hides the action bar at once and shows the pad after 450 ms. Any
        // other move restores the action bar after 100 ms and swaps the views at once. Setting a
        // new custom view replaces the button views, so updateActionBarButtons must reattach
        // listeners each time.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(dialPad)
                {
                    getActivity().getActionBar().hide();
                }
                else
                {
                    if(contactExtension)
                    {
                        // The contacts action bar layout also triggers an extension list rebuild,
                        // so the extension tab is current.
                        getActivity().getActionBar().setCustomView(R.layout.action_bar_contacts);
                        refreshExtensionList();
                    }
                    else
                    {
                        getActivity().getActionBar().setCustomView(R.layout.action_bar_home);
                    }
                    getActivity().getActionBar().show();
                    updateActionBarButtons();
                }
            }
        }, dialPad ? 0 : 100);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dialPadView.setVisibility(dialPad ? View.VISIBLE : View.GONE);
                contactExtensionView.setVisibility(contactExtension ? View.VISIBLE : View.GONE);
                homeScreenView.setVisibility(dialPad || contactExtension ? View.GONE : View.VISIBLE);
            }
        }, dialPad ? 450 : 0);
    }

    /**
     * Holds the chosen tab across action bar layout swaps. updateActionBarButtons restores the
     * radio button states from it each time the contacts layout is set.
     */
    private boolean isExtensionTabSelected = false;
    private void updateActionBarButtons()
    {
        // Each block runs only if the current layout has its first button. The second button of
        // each pair is then looked up in that same layout. Clearing a listener before setting a
        // new one makes repeated calls replace the old listener instead of adding to it.
        if(getSettingsButton() != null)
        {
            getSettingsButton().setOnClickListener(null);
            getSettingsButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openSettings();
                }
            });
            getSettingsButton2().setOnClickListener(null);
            getSettingsButton2().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openSettings();
                }
            });
        }
        if(getKeypadButton() != null)
        {
            getKeypadButton().setOnClickListener(null);
            getKeypadButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openKeypad();
                }
            });
            getKeypadButton2().setOnClickListener(null);
            getKeypadButton2().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openKeypad();
                }
            });
        }
        if(getSegmentedControl() != null)
        {
            getSegmentedControl().setTintColor(Color.WHITE, Color.parseColor("#017CE0"));
            // The listener is removed before the checked states are restored. Otherwise
            // onCheckedChanged would fire, clearing the search text and swapping adapters as if
            // the user had changed tab.
            getSegmentedControl().setOnCheckedChangeListener(null);
            getContactRadioButton().setChecked(!isExtensionTabSelected);
            getExtensionRadioButton().setChecked(isExtensionTabSelected);

            RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // Changing tab clears the search text, whose watcher refilters the newly
                    // chosen adapter, and then shows that tab's adapter and empty view.
                    isExtensionTabSelected = checkedId == R.id.tabExtensionRadio;
                    listSearchAB.setText("");
                    showContactExtensionDisplay();
                }
            };
            getSegmentedControl().setOnCheckedChangeListener(listener);
        }
    }

    private void openSettings()
    {
        startActivity(new Intent(Globals.getHoiioPhoneActivity(), SettingsScreenActivity.class));
    }
    private void openKeypad()
    {
        // The keypad button toggles: from the dial pad it returns to home, and from home or the
        // list it opens the dial pad.
        if(dialPadView.getVisibility() == View.VISIBLE)
        {
            setComponentsVisibility(false, false);
        }
        else
        {
            setComponentsVisibility(true, false);
        }
    }

    private void showLoginWelcome()
    {
        // If either avatar is still missing, both are downloaded on a separate thread, then
        // applied on the UI thread. Download failures and failures reaching the activity are both
        // logged, and the default images stay in place.
        if(Globals.companyAvatarDrawable == null || Globals.profileAvatarDrawable == null)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Globals.downloadAccountAvatarsForResources(getResources());
                    }
                    catch(Exception ex)
                    {
                        Globals.writeLogMsg("Error downloading avatars: " + ex.getMessage());
                    }

                    try
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setAccountAvatars();
                            }
                        });
                    }
                    catch(Exception ex)
                    {
                        Globals.writeExceptionMsg(ex);
                    }
                }
            }.start();
        }

        UserSettings userSettings = UserSettings.currentUserSettings();
        // The welcome box appears on the first pass only. The flag is set straight away, so later
        // resumes hide it, and the number display is reset under it.
        if(userSettings.hasShownLoginWelcome())
        {
            setAccountInfoBoxVisible(false);
        }
        else
        {
            setAccountInfoBoxVisible(true);
            userSettings.setHasShownLoginWelcome(true);
            resetNumberDisplay();
        }
    }

    private void setAccountAvatars()
    {
        try
        {
            // Each avatar falls back to a bundled drawable when its download is missing. Anything
            // thrown while setting the images is logged.
            if(Globals.profileAvatarDrawable != null)
            {
                userAvatar.setImageDrawable(Globals.profileAvatarDrawable);
            }
            else
            {
                userAvatar.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
            }

            if(Globals.companyAvatarDrawable != null)
            {
                companyAvatar.setImageDrawable(Globals.companyAvatarDrawable);
            }
            else
            {
                Drawable drawable = getResources().getDrawable(R.drawable.app_icon_org);
                companyAvatar.setImageDrawable(drawable);
            }
        }
        catch(Throwable e)
        {
            Globals.writeLogMsg("Error setting account avatar: " + e.toString());
        }
    }

    private void setAccountInfoBoxVisible(boolean visible)
    {
        // The box and its full-size background button are shown and hidden together. The three
        // public hide methods all end here.
        accountInfoBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        accountInfoBoxBackgroundBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void hideAccountInfoBox(View accountInfoBox)
    {
        setAccountInfoBoxVisible(false);
    }
    public void hideAccountInfoBox2(View accountInfoBox)
    {
        setAccountInfoBoxVisible(false);
    }
    public void hideAccountInfoBox3(View accountInfoBox)
    {
        setAccountInfoBoxVisible(false);
    }

    private void setDialpadDefaultNumber(String contactName, String contactNumber)
    {
        // A null name clears the label. A null number leaves the dial pad number unchanged.
        if(contactName != null)
        {
            textViewName.setText(contactName);
        }
        else
        {
            textViewName.setText("");
        }

        if(contactNumber != null)
        {
            // The number is loaded and the suggestions are refiltered, but this flag stops
            // updateSuggestionList from popping the suggestion list open over a number the user
            // already picked.
            isComingFromDefaultNumber = true;
            setCurrentlyDisplayedNumber(contactNumber);
            updateSuggestionList();
        }
    }

    private void buildSuggestionList()
    {
        // Skipped if run within the last 60 s. It is called from the contact database thread after
        // numberForContactNames has been rebuilt, since it reads that map.
        long msPassed = System.currentTimeMillis() - lastBuildSuggestionDatabase;
        if(msPassed < 60*1000)
        {
            Globals.writeLogMsg("Will not rebuild suggestion list. Secs passed: " + msPassed/1000);
            return;
        }
        else
        {
            lastBuildSuggestionDatabase = System.currentTimeMillis();
        }

        new Thread()
        {
            public void run()
            {
                try
                {
                    // Extensions are added first, and only those with both a non-empty label and a
                    // non-empty key. Contact numbers follow. allSuggestedNumbers stops any number
                    // from appearing twice, so an extension wins over a contact that has the same
                    // number.
                    Globals.allSuggestedNumbers.clear();
                    Globals.allSuggestions.clear();

                    UserSettings userSettings = UserSettings.currentUserSettings();
                    String extensionListJson = userSettings.getExtensionListJson();
                    JSONObject extensionListObject = new JSONObject(extensionListJson);
                    JSONArray extensionListArray = extensionListObject.getJSONArray("list");
                    for(int i=0; i<extensionListArray.length(); i++)
                    {
                        JSONObject jsonObject = (JSONObject)extensionListArray.get(i);
                        String extensionName = jsonObject.get("extensionLabel").toString();
                        String extensionNumber = jsonObject.get("extensionKey").toString();

                        if(extensionName.length() > 0 && extensionNumber.length() > 0 && !Globals.allSuggestedNumbers.contains(extensionNumber))
                        {
                            JSONObject suggestion = new JSONObject();
                            suggestion.put("contactName", extensionName);
                            suggestion.put("contactNumber", extensionNumber);
                            Globals.allSuggestions.add(suggestion);
                            Globals.allSuggestedNumbers.add(extensionNumber);
                        }
                    }

                    for(Map.Entry<String, ArrayList<String>> entry : Globals.numberForContactNames.entrySet()) {
                        String contactName = entry.getKey();
                        ArrayList<String> numbers = entry.getValue();
                        for(int i=0; i<numbers.size(); i++)
                        {
                            String contactNumber = numbers.get(i);
                            if(!Globals.allSuggestedNumbers.contains(contactNumber))
                            {
                                JSONObject suggestion = new JSONObject();
                                suggestion.put("contactName", contactName);
                                suggestion.put("contactNumber", contactNumber);
                                Globals.allSuggestions.add(suggestion);
                                Globals.allSuggestedNumbers.add(contactNumber);
                            }
                        }
                    }

                    // longest contact names first
                    Collections.sort(Globals.allSuggestions, new Comparator<JSONObject>()
                    {
                        // Sorts longer names first. Example: compare("Jo", "Alexandra") returns 9
                        // - 2 = 7, so "Alexandra" comes before "Jo". Collections.sort is stable,
                        // so names of equal length keep their insertion order, and a missing name
                        // compares as equal.
                        public int compare(JSONObject a, JSONObject b)
                        {
                            int diff = 0;
                            try
                            {
                                int lengthB = b.getString("contactName").length();
                                int lengthA = a.getString("contactName").length();
                                diff = lengthB - lengthA;
                            }
                            catch(Exception ex)
                            {
                                //
                            }
                            return diff;
                        }
                    });
                }
                catch(Exception ex)
                {
                    Globals.writeLogMsg("Unable to parse suggestion list: " + ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * First visible row of the recent list. It is updated on every scroll and restored after
     * updateRecentView swaps in a new adapter, so a refresh does not jump back to the top.
     */
    private int lastItemPosition = 0;

    private boolean isComingFromDefaultNumber = false;
	/**
	 * These fields are filled by ButterKnife.inject in onCreateView. They are null before that
	 * call.
	 */
	@InjectView(R.id.call_settings_bar) RelativeLayout call_settings_bar;
    @InjectView(R.id.accountInfoBox) RelativeLayout accountInfoBox;
    @InjectView(R.id.accountInfoBoxBackgroundBtn) Button accountInfoBoxBackgroundBtn;
    @InjectView(R.id.userMobile) TextView userMobile;
    @InjectView(R.id.fullName) TextView userFullName;
    @InjectView(R.id.companyName) TextView companyName;
    @InjectView(R.id.userAvatar) ImageView userAvatar;
    @InjectView(R.id.companyAvatar) ImageView companyAvatar;
    @InjectView(R.id.emptyViewHome) RelativeLayout emptyViewHome;
    @InjectView(R.id.emptyViewContact) RelativeLayout emptyFileViewAB;
    @InjectView(R.id.loadingListViewAB) RelativeLayout loadingListViewAB;
    @InjectView(R.id.loadingViewHome) RelativeLayout loadingViewHome;
    @InjectView(R.id.homeScreenView) RelativeLayout homeScreenView;
    @InjectView(R.id.listRecent) ListView listRecent;
    @InjectView(R.id.listContactExt) ListView listContactExt;
    @InjectView(R.id.listSuggestions) ListView listSuggestions;
    @InjectView(R.id.searchEditTextHome) EditText searchEditTextHome;
    @InjectView(R.id.listSearchAB) EditText listSearchAB;
    @InjectView(R.id.textViewEmptyDescContact) TextView textViewEmptyFileDescAB;
    @InjectView(R.id.buttonStartCallContact) ImageButton dialButtonCall;
    @InjectView(R.id.buttonEraseContact) ImageButton dialButtonErase;
    @InjectView(R.id.contactExtensionView) RelativeLayout contactExtensionView;
    @InjectView(R.id.imageViewEmptyLogoContact) ImageView imageViewEmptyLogoAB;
    @InjectView(R.id.textViewCountryCode) TextView textViewCountryCode;
    @InjectView(R.id.nameTextView) TextView textViewName;
    @InjectView(R.id.dialPadView) RelativeLayout dialPadView;
    @InjectView(R.id.numberEditText) TextView numberTextView;

    private HomeScreenItemAdapter mAdapterRecent;
    private ContactItemAdapter mAdapterContacts;
    private ExtensionListItemAdapter mAdapterExtensions;
    /**
     * Both handlers are replaced on every keystroke in their search box, which debounces the
     * search to one filter run 500 ms after typing stops.
     */
    private Handler handlerSearchContacts;
    private Handler handlerSearchRecent;
    /**
     * Recreated by updateSuggestionList on each change, and emptied in onDestroy.
     */
    private Handler handlerUpdateSuggestionList = null;
    private Handler handlerSetSuggestionVisible = null;

    private void setupListViewRecent()
    {       
        // The loading view serves as the list's empty view until refreshListViewRecent's thread
        // finishes and swaps in emptyViewHome.
        listRecent.setEmptyView(loadingViewHome);
        emptyViewHome.setVisibility(View.GONE);
        
        listRecent.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                    // Starting a finger drag on the list hides the keyboard and takes focus away
                    // from the search box.
                    hideKeyboard();
                    searchEditTextHome.setEnabled(true);
                    searchEditTextHome.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                lastItemPosition = firstVisibleItem;
            }
        });

        // The framework does not save or restore this list's state. The scroll position is tracked
        // in lastItemPosition instead.
        listRecent.setSaveEnabled(false);
        searchEditTextHome.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if(handlerSearchRecent != null)
                {
                    // Each edit cancels the pending search and posts a new one 500 ms later.
                    // Typing "abc" quickly therefore filters once, with "abc". With no adapter or
                    // filter yet, nothing happens. After filtering, the list scrolls back to the
                    // top.
                    handlerSearchRecent.removeCallbacksAndMessages(null);
                }
                handlerSearchRecent = new Handler();
                handlerSearchRecent.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(this) {
                            try {
                                lastSearchKeywordHome = searchEditTextHome.getText().toString().trim();
                                if(mAdapterRecent != null) {
                                    Filter filter = mAdapterRecent.getFilter();
                                    if(filter != null) {
                                        filter.filter(lastSearchKeywordHome);
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } catch(Exception ex) {
                                Globals.writeLogMsg("Search failed: " + ex.getMessage());
                                return;
                            }

                            try {
                                listRecent.setSelection(0);
                            } catch(Exception ex) {
                                //
                            }
                        }
                    }
                }, 500);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    public void viewContactOrExtension(View view)
    {
        // Opens the contacts/extensions list and the contacts action bar layout.
        setComponentsVisibility(false, true);
    }
    
    private void updateRecentView()
    {
    	synchronized(this)
    	{
	    	// Builds the recent list from the cached call history JSON plus pending entries kept
	    	// in Globals' four parallel lists of date, number, status and duration. The newest
	    	// cached entry is tracked along the way for the duplicate check below.
	    	final ArrayList<JSONObject> allCallLogs = new ArrayList<JSONObject>();
	    	
	    	try
			{
	    		long latestTimestamp = 0;
	    		String latestNumber = "";
    			int latestStatus = 0;
	    		
	    		String callHist = UserSettings.currentUserSettings().getCallHistoryJson();
	    		if(callHist.length() > 0)
		    	{
	    			JSONArray jsonArray = new JSONArray(callHist);
		    		for(int i=0; i<jsonArray.length(); i++)
		    		{
			    		JSONObject jsonObject = jsonArray.getJSONObject(i);
			    		long timestamp = jsonObject.getLong("date");
			    		if(timestamp > latestTimestamp)
			    		{
			    			latestNumber = jsonObject.getString("number");
			    			latestStatus = jsonObject.getInt("status");
			    			latestTimestamp = timestamp;
			    		}
			    		
		    			allCallLogs.add(jsonArray.getJSONObject(i));
		    		}
		    	}
	    		
	    		// The last pending entry counts as already cached if it comes no more than 240 s
	    		// after the newest cached entry (earlier times also pass), has the same number
	    		// with or without country code, and has the same status ordinal. Example: cached
	    		// 1,000,000 ms "+6591234567", pending 1,090,000 ms "91234567", same status: 90 ≤
	    		// 240 and the numbers match once stripped, so the pending lists are cleared.
	    		if(Globals.latestCallHistoryStatusList.size() > 0)
	    		{
		    		long timestamp = Globals.latestCallHistoryDateList.get(Globals.latestCallHistoryDateList.size() - 1);
		    		String number = Globals.latestCallHistoryNumberList.get(Globals.latestCallHistoryNumberList.size() - 1);
		    		Constants.CallLogStatus status = Globals.latestCallHistoryStatusList.get(Globals.latestCallHistoryStatusList.size() - 1);
		
		    		String numberWithoutCC = number;
	    			if(number.startsWith("+"))
	    	    	{
	    	    		Country country = CountryUtility.getCountryFromNumber(number);
	        			if(country != null)
	        			{
	        				// The "+" and the detected country code are stripped, so numbers
	        				// stored with and without a code can match. Example: "+6591234567"
	        				// with code "65" gives substring(3) = "91234567". If no country is
	        				// found, the number stays as it was.
	        				numberWithoutCC = number.substring(country.getCc().length() + 1);
	        			}
	    	    	}
	    			String latestNumberWithoutCC = latestNumber;
	    			if(latestNumber.startsWith("+"))
	    	    	{
	    	    		Country country = CountryUtility.getCountryFromNumber(latestNumber);
	        			if(country != null)
	        			{
	        				latestNumberWithoutCC = latestNumber.substring(country.getCc().length() + 1);
	        			}
	    	    	}
		    		// the pending entry is already in the cached history, drop the pending lists
		    		if((timestamp-latestTimestamp)/1000 <= 240 && (number.equals(latestNumber) || numberWithoutCC.equals(latestNumberWithoutCC)) && status.ordinal() == latestStatus)
		    		{
		    			// All four pending lists are cleared together, which keeps their indexes
		    			// aligned.
		    			Globals.latestCallHistoryStatusList.clear();
						Globals.latestCallHistoryDateList.clear();
						Globals.latestCallHistoryNumberList.clear();
						Globals.latestCallHistoryDurationList.clear();
		    		}
		    		else
		    		{
		    			for(int i=0; i< Globals.latestCallHistoryStatusList.size(); i++)
						{
		    				// Pending entries are turned into the same JSON shape as cached ones,
		    				// with an empty transaction id.
		    				JSONObject logEntry = Globals.getCallHistoryEntryObject(Globals.latestCallHistoryDateList.get(i), Globals.latestCallHistoryNumberList.get(i), Globals.latestCallHistoryStatusList.get(i), Globals.latestCallHistoryDurationList.get(i), "");
		    				allCallLogs.add(logEntry);
		    			}
		    		}
	    		}
	    		
	    		// Orders entries by the string form of their date values, descending. A missing
	    		// date compares as equal.
	    		Collections.sort(allCallLogs, new Comparator<JSONObject>()
	    		{
                    public int compare(JSONObject a, JSONObject b)
                    {
                        int diff = 0;
                    	try
                    	{
                        	String dateA = a.getString("date");
                        	String dateB = b.getString("date");
                            diff = dateB.compareTo(dateA);
                        }
                        catch(Exception ex)
                        {
                            //
                        }
                        return diff;
                    }
                });
			}
	    	catch(Exception e)
			{
				Globals.writeLogMsg("Error loading cached call history: " + e.getMessage());
			}
	    	
	    	Globals.writeLogMsg("Total call history entries for display: " + allCallLogs.size());
	    	
			// The adapter is rebuilt on the UI thread. It receives the three tab title strings
			// along with the entries.
			Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable()
    		{
				@Override
				public void run()
				{
					synchronized(this)
		    		{
			            try
			            {
			            	// The scroll position is read before the new adapter is set, so the
			            	// restore uses the position from before this refresh.
			            	int lastSavedPosition = lastItemPosition;
                            mAdapterRecent = new HomeScreenItemAdapter
                                    (Globals.getHoiioPhoneActivity(), R.layout.home_screen_list_item, allCallLogs, HomeScreenFragment.this.getString(R.string.tab_contacts), HomeScreenFragment.this.getString(R.string.tab_recents), HomeScreenFragment.this.getString(R.string.tab_extensions));

                            listRecent.setAdapter(mAdapterRecent);
                            listRecent.setSelection(lastSavedPosition);
			            }
		            	catch(Exception ex)
			            {
			            	//
			            }
		    		}
				}
    		});
    	}
    }
    
	private void fetchCallHistoryAPI()
	{
		// Pulls server history from three endpoints and stores new entries through
		// Globals.addPermanentCallHistoryEntry. It skips entries whose txnUuid is already in the
		// cache, and reruns updateRecentView if anything new was stored.
		synchronized(this)
    	{
			try
            {
		    	String callHist = UserSettings.currentUserSettings().getCallHistoryJson();
                JSONArray jsonArray = new JSONArray();
                long latestTimestamp = 0;
                boolean newEntryAdded = false;
                // An empty cache forces a redraw even if the fetch adds nothing. latestTimestamp
                // then stays 0, so the window below starts one hour before epoch.
                if(callHist.length() != 0)
                {
                    jsonArray = new JSONArray(callHist);
                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        long time = jsonObject.getLong("date");
                        if(time > latestTimestamp)
                        {
                            latestTimestamp = time;
                        }
                    }
                }
                else
                {
                    newEntryAdded = true;
                }
                Globals.writeLogMsg("Latest call timestamp = " + latestTimestamp);

				String accountId = UserSettings.currentUserSettings().getCurrentAccountId();
    			String sessionToken = UserSettings.currentUserSettings().getSessionToken();
                String myExtensionNum = UserSettings.currentUserSettings().getMySipExtension();

    			long now = System.currentTimeMillis();
                // The fetch timestamp is updated before the requests are made. A failed fetch
                // therefore also waits out the 4-minute gap, tracked in Globals across instances.
                if((now - Globals.lastFetchedCallHistoryAPI) > 4 * 60 * 1000)
                {
                    Globals.writeLogMsg("Fetching call history API now");
                    Globals.lastFetchedCallHistoryAPI = now;
                }
                else
                {
                    Globals.writeLogMsg("Not fetching call history API so soon");
                    return;
                }


                Calendar start = Calendar.getInstance();
                // The window starts one hour before the newest cached call and ends 24 hours from
                // now. Example: latest 1,700,000,000,000 ms gives a start of 1,699,996,400,000 ms.
                start.setTimeInMillis(latestTimestamp - 60*60*1000);
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(now + 1000*60*60*24);

                int count = 0;
                int unknownCount = 0;
                try
                {
                    APIResponse response = HoiioApiService.getGeneralCallHistory(accountId, sessionToken, start, end);
                    String rawJson = response.getRawData();

                    JSONArray generalCallHistoryArray = new JSONArray(rawJson);
                    for(int i = 0; i < generalCallHistoryArray.length(); i++)
                    {
                        try
                        {
                            JSONObject jsonObject = generalCallHistoryArray.getJSONObject(i);

                            String txnUuid = jsonObject.getString("txnUuid");
                            boolean foundDuplicate = false;
                            // Duplicates are checked against the cache as it was read at the start
                            // of this call, matching by txnUuid.
                            for(int j = 0; j < jsonArray.length(); j++)
                            {
                                JSONObject cachedObject = jsonArray.getJSONObject(j);
                                if(cachedObject.getString("txnUuid").equals(txnUuid))
                                {
                                    foundDuplicate = true;
                                    break;
                                }
                            }

                            if(!foundDuplicate)
                            {
                                long date = jsonObject.getLong("time");
                                String callFrom = jsonObject.getString("callFrom");
                                // Any parenthesised suffix is dropped before comparing with the
                                // user's extension. Example: "201 (Front Desk)" becomes "201".
                                int leftBracketPos = callFrom.indexOf("(");
                                if(leftBracketPos >= 0)
                                {
                                    callFrom = callFrom.substring(0, leftBracketPos).trim();
                                }
                                String callTo = jsonObject.getString("callTo");
                                leftBracketPos = callTo.indexOf("(");
                                if(leftBracketPos >= 0)
                                {
                                    callTo = callTo.substring(0, leftBracketPos).trim();
                                }

                                long finishedTime = jsonObject.getLong("finishedAt");
                                // A call counts as answered when answeredAt is present, or failing
                                // that when callCharge is positive. Duration is finishedAt minus
                                // answeredAt, or minus the call time when answeredAt is absent,
                                // with negative values clamped to 0. Example: time 1000,
                                // answeredAt 1500, finishedAt 61500 gives 60000.
                                long answeredTime = date;
                                boolean isAnswered = false;
                                if(jsonObject.has("answeredAt"))
                                {
                                    answeredTime = jsonObject.getLong("answeredAt");
                                    isAnswered = true;
                                }
                                else if(jsonObject.has("callCharge"))
                                {
                                    double callCharge = jsonObject.getDouble("callCharge");
                                    isAnswered = callCharge > 0;
                                }
                                long duration = finishedTime - answeredTime;
                                if(duration < 0)
                                {
                                    duration = 0;
                                }

                                Constants.CallLogStatus status = Constants.CallLogStatus.StatusFailed;
                                // With the user's extension as caller, the status is outgoing if
                                // answered, otherwise failed. As callee, it is answered or missed.
                                // Calls not involving the extension are counted as unknown and
                                // skipped. The stored number is always the other party.
                                if(callFrom.equals(myExtensionNum) || callTo.equals(myExtensionNum))
                                {
                                    if(callFrom.equals(myExtensionNum))
                                    {
                                        //outgoing
                                        status = isAnswered ? Constants.CallLogStatus.StatusOutgoing : Constants.CallLogStatus.StatusFailed;
                                    }
                                    else
                                    {
                                        //incoming
                                        status = isAnswered ? Constants.CallLogStatus.StatusAnswered : Constants.CallLogStatus.StatusMissed;
                                    }
                                }
                                else
                                {
                                    //unknown
                                    unknownCount++;
                                    continue;
                                }

                                String number = callFrom.equals(myExtensionNum) ? callTo : callFrom;
                                Globals.addPermanentCallHistoryEntry(date, number, status, duration, txnUuid);
                                newEntryAdded = true;
                            }
                            else
                            {
                                continue;
                            }
                            // Reached only for newly stored entries. Duplicates and unknown calls
                            // continue before this line.
                            count++;
                        }
                        catch(Exception ex)
                        {
                            Globals.writeExceptionMsg(ex);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Globals.writeLogMsg("General call history API error: " + ex.toString());
                }

                try
                {
                    // Only incoming rows whose extensionKey equals the user's extension are kept.
                    // "answered" results take their duration from durations.talking, and every
                    // other result is stored as missed.
                    APIResponse response = HoiioApiService.getIncomingCallHistory(accountId, sessionToken, start, end);
                    String rawJson = response.getRawData();

                    JSONArray incomingCallHistoryArray = new JSONArray(rawJson);
                    for(int i = 0; i < incomingCallHistoryArray.length(); i++)
                    {
                        try
                        {
                            JSONObject jsonObject = incomingCallHistoryArray.getJSONObject(i);

                            String txnUuid = jsonObject.getString("txnUuid");
                            boolean foundDuplicate = false;
                            for(int j = 0; j < jsonArray.length(); j++)
                            {
                                JSONObject cachedObject = jsonArray.getJSONObject(j);
                                if(cachedObject.getString("txnUuid").equals(txnUuid))
                                {
                                    foundDuplicate = true;
                                    break;
                                }
                            }

                            if(!foundDuplicate)
                            {
                                String extensionKey = jsonObject.getString("extensionKey");
                                if(extensionKey.equals(myExtensionNum))
                                {
                                    String callFrom = jsonObject.getString("callerId");
                                    long date = jsonObject.getLong("timestamp");

                                    Constants.CallLogStatus status = Constants.CallLogStatus.StatusFailed;
                                    long duration = 0;
                                    String result = jsonObject.getString("result");
                                    if(result.equals("answered"))
                                    {
                                        status = Constants.CallLogStatus.StatusAnswered;
                                        JSONObject durationsObject = jsonObject.getJSONObject("durations");
                                        duration = durationsObject.getInt("talking");
                                    }
                                    else
                                    {
                                        status = Constants.CallLogStatus.StatusMissed;
                                    }
                                    Globals.addPermanentCallHistoryEntry(date, callFrom, status, duration, txnUuid);
                                    newEntryAdded = true;
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                continue;
                            }
                            count++;
                        }
                        catch(Exception ex)
                        {
                            Globals.writeExceptionMsg(ex);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Globals.writeLogMsg("Incoming call history API error: " + ex.toString());
                }

                try
                {
                    // Callback history is fetched and parsed only to log its entry count. No
                    // entries from it are stored.
                    APIResponse response = HoiioApiService.getCallbackHistory(accountId, sessionToken, start, end);
                    String rawJson = response.getRawData();

                    JSONArray callbackHistoryArray = new JSONArray(rawJson);
                    Globals.writeLogMsg("Not implemented yet. Total callback entries: " + callbackHistoryArray.length());
                }
                catch(Exception ex)
                {
                    Globals.writeLogMsg("Callback history API error: " + ex.toString());
                }

                Globals.writeLogMsg("Accepted call history entries: " + count + ". Ignored call entries: " + unknownCount);
                // updateRecentView is called while this lock is still held. It synchronizes on the
                // same fragment instance, and Java monitors are reentrant, so this does not block.
                if(newEntryAdded)
                {
                    updateRecentView();
                }
            }
	    	catch(Exception e)
			{
				Globals.writeLogMsg("Unable to parse call log: " + e.getMessage());
			}
    	}
	}
	
	private void refreshListViewRecent()
	{
		// Shows cached history first through updateRecentView, then fetches from the server. After
		// that, the loading view gives way to the real empty view and the search box is
		// re-enabled, on the UI thread.
		new Thread()
        {
			public void run()
			{
				try
            	{
            		updateRecentView();
            		fetchCallHistoryAPI();
            	}
            	catch(Exception ex)
            	{
            		Globals.writeLogMsg("Unable to parse call log: " + ex.getMessage());
            	}
				
				Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable()
        		{
					@Override
					public void run()
					{
						try
			            {
			            	listRecent.setEmptyView(emptyViewHome);
			            	loadingViewHome.setVisibility(View.GONE);
			            }
			            catch(Exception ex)
			            {
			            	Globals.writeExceptionMsg(ex);
			            }
			            
						try
						{
							searchEditTextHome.setEnabled(true);
						}
						catch(Exception ex)
						{
							//
						}
					}
        		});
			}
        }.start();
	}
	
	private void refreshAccountSettings()
    {
        // Skipped if run within the last 5 s. The account and activity are captured here, on the
        // calling thread, so the background thread uses the ones current at call time.
        long msPassed = System.currentTimeMillis() - lastUpdateSettings;
        if(msPassed < 5*1000)
        {
            Globals.writeLogMsg("Will not update settings. Secs passed: " + msPassed/1000);
            return;
        }
        else
        {
            lastUpdateSettings = System.currentTimeMillis();
        }

        Globals.writeLogMsg("Refreshing account settings in background");
        
        final HoiioAccount hoiioAccount = AccountsController.getCurrentAccount();
        final Context c = getActivity();
        new Thread()
        {
			public void run()
			{
				// Push registration is sent first. Account info and routing config are then
				// fetched, and both raw JSON bodies go to Globals.updateBizPhoneAccountDetails
				// together.
				Globals.sendPushRegistrationToServer();
				
		        try
				{
		            APIResponse accountInfoResponse = HoiioApiService.getBizPhoneAccountInfo(hoiioAccount.getOrgId(), "bizphone");
		            APIResponse routingConfigResponse = HoiioApiService.getBizPhoneRoutingConfig(hoiioAccount.getOrgId());

		            String userAccountInfoJson = accountInfoResponse.getRawData();
		            String routingConfigJson = routingConfigResponse.getRawData();
		            Globals.updateBizPhoneAccountDetails(c, userAccountInfoJson, routingConfigJson);
                }
                catch(Exception ex)
                {
                	Globals.writeLogMsg("Update settings error: " + ex.getMessage());
                	
                	// A cause message equal to one of four account-error codes triggers a
                	// non-cancelable dialog that logs the user out on OK. String.valueOf turns a
                	// null message into "null", which matches none of them.
                	Throwable cause = ex.getCause();
        			if(cause != null)
        			{
        				String causeStr = String.valueOf(cause.getMessage());
        				
        				if(!isLogoutPromptShown && (causeStr.equals("auth.sessionNotFound") || causeStr.equals("bizphone.sipLegacyAccountNotExist") || causeStr.equals("bizphone.notProvisioned") || causeStr.equals("bizphone.invalidSessionToken")))
        				{
                            Globals.writeLogMsg("Detected invalid account. Prompting user to logout.");
                            isLogoutPromptShown = true;
                			Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable()
                    		{
                    			@Override
        						public void run()
        						{
                    				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    				alertDialog.setTitle(R.string.app_name);
                    	            alertDialog.setMessage(R.string.msg_auto_logout);
                    	            alertDialog.setCancelable(false);
                    	            alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() 
                    	            {
                    	            	@Override
                    	                public void onClick(DialogInterface dialog, int which) 
                    	                {
                    	                	Globals.writeLogMsg("Auto logout because of invalid account now");
                    	                	Globals.logout(true);
                    	                	isLogoutPromptShown = false;
                    	                }
                    	            });
                    	            alertDialog.show();
        						}
                    		});
        				}
        			}
                }
			}
        }.start();
    }
	
	public boolean enterPlus(View view)
    {
    	// Appends "+" to the dial pad number through enterDigit, with its 20-character cap.
    	enterDigit("+");
    	return true;
    }
    
    protected void updateCallSettingsDisplay()
	{
		Context context = Globals.getContext();
		UserSettings s = UserSettings.currentUserSettings();
		// The stored dncStatus byte indexes the dnc_status_options string array, so it must fall
		// within that array's bounds.
		byte dncStatus = s.getDncStatus();
		TextView dncSettings = (TextView)dialPadView.findViewById(R.id.textViewDNCSettings);
		String[] dncStatusOptions = context.getResources().getStringArray(R.array.dnc_status_options);
		dncSettings.setText(dncStatusOptions[dncStatus]);

		boolean recordingOn = s.getCallRecording();
		TextView recSettings = (TextView)dialPadView.findViewById(R.id.textViewRecSettings);
		recSettings.setText(recordingOn ? context.getString(R.string.txt_enabled) : context.getString(R.string.txt_disabled));

		try
        {
			SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
			// Any of the four ring modes being set turns switchDNDOn off. Call forwarding then
			// shows on unless the SIP or app mode is among them. Example: {mobile} gives DND off
			// and forwarding on, while {app, mobile} gives both off. An empty set turns DND on and
			// leaves forwarding as it was. Any failure here leaves both switches unchanged.
			Set<String> ringMode = prefs.getStringSet(context.getString(R.string.settings_ring_mode_key1), null);
			Iterator<String> ringModeList = ringMode.iterator();
			boolean signalMobile = false;
			boolean signalApp = false;
			boolean signalSip = false;
			boolean signalSipExt = false;
			while (ringModeList.hasNext())
			{
				String item = ringModeList.next();
				if(item.equals(context.getString(R.string.settings_ring_mode_key_mobile)))
				{
					signalMobile = true;
				}
				if(item.equals(context.getString(R.string.settings_ring_mode_key_sip)))
				{
					signalSip = true;
				}
				if(item.equals(context.getString(R.string.settings_ring_mode_key_app)))
				{
					signalApp = true;
				}
				if(item.equals(Globals.getContext().getString(R.string.settings_ring_mode_ext_sip)))
				{
					signalSipExt = true;
				}
			}
			if(signalMobile || signalApp || signalSip || signalSipExt)
			{
				switchDNDOn = false;
				if(signalSip || signalApp)
				{
					switchCallForwardingOn = false;
				}
				else 
				{
					switchCallForwardingOn = true;
				}
			}
			else
			{
				switchDNDOn = true;
			}
        }
		catch(Exception ex)
		{
			Globals.writeLogMsg("Error retrieving call settings: " + ex.toString());
		}

        TextView callFwdSettings = (TextView)dialPadView.findViewById(R.id.textViewCallFwdSettings);
		callFwdSettings.setText(switchCallForwardingOn ? R.string.txt_enabled : R.string.txt_disabled);
		TextView dndSettings = (TextView)dialPadView.findViewById(R.id.textViewDNDSettings);
		dndSettings.setText(switchDNDOn ? R.string.txt_enabled : R.string.txt_disabled);
	}

    private void updateSuggestionList()
    {
        // Refilters 200 ms after the last change, which debounces fast typing.
        if(handlerUpdateSuggestionList != null)
        {
            handlerUpdateSuggestionList.removeCallbacksAndMessages(null);
        }
        handlerUpdateSuggestionList = new Handler();
        handlerUpdateSuggestionList.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(this)
                {
                    if (mAdapterSuggestions != null)
                    {
                        Filter filter = mAdapterSuggestions.getFilter();
                        if (filter != null)
                        {
                            // Filter.filter runs asynchronously, so the visibility decision waits
                            // another 100 ms before setSuggestionVisible reads the adapter's row
                            // count. An empty number keeps the list hidden.
                            filter.filter(currentlyDisplayedNumber);

                            if(!isComingFromDefaultNumber)
                            {
                                if(handlerSetSuggestionVisible != null)
                                {
                                    handlerSetSuggestionVisible.removeCallbacksAndMessages(null);
                                }
                                handlerSetSuggestionVisible = new Handler();
                                handlerSetSuggestionVisible.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setSuggestionVisible(currentlyDisplayedNumber.length() > 0);
                                    }
                                }, 100);
                            }

                            // The flag is consumed by one refilter, so only the refilter right
                            // after setDialpadDefaultNumber skips showing the list.
                            isComingFromDefaultNumber = false;
                        }
                    }
                }
            }
        }, 200);
    }

    private void updateSuggestionDisplay()
    {
        try
        {
            // The adapter is built over Globals.allSuggestions, the list that buildSuggestionList
            // fills.
            mAdapterSuggestions = new SuggestionListItemAdapter(getActivity(), R.layout.suggestion_item, Globals.allSuggestions);
            listSuggestions.setAdapter(mAdapterSuggestions);
        }
        catch(Exception ex)
        {
            Globals.writeLogMsg("updateSuggestionDisplay failed: " + ex.getMessage());
        }
    }
    
    // Callback for numpad button click
    // Contains hard-coded digits
    public void digitButtonClicked(View view)
    {
        // The "=" tag places a call. Any other non-empty tag is appended as a character. Calls
        // share the 500 ms debounce with the two lists.
        final String tag = view.getTag().toString();
        if(tag.equals("="))
        {
        	long msPassed = System.currentTimeMillis() - lastCallButtonClick;
    		if(msPassed < 500)
    		{
    			Globals.writeLogMsg("Will not accept call button click. ms passed: " + msPassed);
    			return;
    		}
    		else
    		{
    			lastCallButtonClick = System.currentTimeMillis();
    		}
    		
    		if(numberTextView.getText().length() == 0)
    		{
    			Globals.showToastMessage(getActivity(), getString(R.string.error_phone_number_invalid));
    			return;
    		}
    		
    		// The caller name comes from the dial pad label if set, otherwise from a contact
    		// lookup by number, with the "?" not-found result cleared.
    		String calledNum = getNumberDisplay();
            setCurrentlyDisplayedNumber(calledNum);
            Globals.lastCalledContactNumber = calledNum;
            Globals.lastCalledContactName = textViewName.getText().toString();
            if(Globals.lastCalledContactName.equals(""))
            {
            	Globals.lastCalledContactName = Globals.getContactDisplayNameByNumber(calledNum);
    			if(Globals.lastCalledContactName.equals("?"))
    			{
    				Globals.lastCalledContactName = "";
    			}
            }

            // calling method 6: SIP
            if(UserSettings.currentUserSettings().getCallingMethod() == 6)
            {
            	Globals.showSIPCallingUIToNumber(getActivity(), new PhoneNumber(calledNum));
            }
            else
            {
	    		final String calledNumFinal = calledNum;
            	// The callback path requires a non-empty callFrom that differs from the called
            	// number. A progress dialog stays open until the request thread reports back.
            	final String callFrom = UserSettings.currentUserSettings().getCallFrom();

            	if(numberTextView.getText().length() == 0)
    			{
    				Globals.showToastMessage(getActivity(), getString(R.string.error_phone_number_invalid));
    				return;
    			}

            	if(callFrom.length() == 0)
            	{
            		Globals.showToastMessage(getActivity(), getString(R.string.error_callfrom_invalid3));
	    			return;
            	}
            	
            	if(callFrom.equals(calledNumFinal))
            	{
            		Globals.showToastMessage(getActivity(), getString(R.string.error_callfrom_invalid2));
	    			return;
            	}
            	
                final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.str_loading), getString(R.string.str_plswait));
                // kept, as the fragment loses its activity if the user leaves before the reply
                final Activity activity = getActivity();
                new Thread()
                {
                    public void run()
                    {
                        try
                		{
                    		HoiioApiService.callback(new PhoneNumber(calledNumFinal), callFrom, AccountsController.getCurrentAccount().getOrgId());
                    		activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                	loadingDialog.dismiss();
                                	String msg = String.format(activity.getString(R.string.msg_callback_ok), callFrom);
                                	Globals.showToastMessage(activity, msg);
                                }
                            });
                    	}
                		catch(Exception e)
                		{
                			final String errorMsg = e.getMessage();
                    		Throwable cause = e.getCause();
                			// A cause containing "badrequest", in any case, maps to the
                			// feature-unavailable message. Any other failure shows the no-internet
                			// message.
                			String errorDetails = cause != null ? cause.toString().toLowerCase() : "";
                			Globals.writeLogMsg("Error performing callback: " + errorMsg);
                			final String errorDetailsFinal = errorDetails;
                			activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                	try
                    				{
                                		loadingDialog.dismiss();
                                		Globals.showToastMessage(activity, errorDetailsFinal.contains("badrequest") ? activity.getString(R.string.error_feature_na) : activity.getString(R.string.error_no_internet));
                    				}
                					catch(Exception ex)
                					{
                						//
                					}
                                }
                            });
                		}
                        
                        // Whether the request succeeded or failed, a refresh message is posted so
                        // the recent list reloads.
                        if(Globals.refreshCallHistoryHandler != null)
                        {
                        	try
                    		{
                        		Message msg = Message.obtain(Globals.refreshCallHistoryHandler, Globals.EXTRA_MESSAGE_REFRESH_CALL_HISTORY, null);
                                msg.sendToTarget();
                    		}
                    		catch(Exception ex)
                    		{
                    			Globals.writeLogMsg("Error updating call history: " + ex.getMessage());
                    		}
                        }
                    }
                }.start();
            }
        }
        else if(tag.length() > 0)
        {
            try
            {
                // Tags other than "*" and "#" are parsed as integers and the result is dropped. A
                // parse failure is logged, and the tag is still entered below.
                if(!tag.equals("*") && !tag.equals("#"))
                {
                    Integer.valueOf(tag);
                }
            }
            catch(Exception ex)
            {
                Globals.writeLogMsg("Error playing keypad sound: " + ex.toString());
            }

            enterDigit(tag);
        }
    }
    public void enterDigit(String digit)
    {
        String display = getNumberDisplay();

        textViewName.setText("");
        // The number is capped at 20 characters: a 20-character display stays unchanged. The name
        // label is cleared because the number changed.
        setCurrentlyDisplayedNumber(display.length() < 20 ? display + digit : display);

        updateSuggestionList();
    }

    private void setSuggestionVisible (boolean visible)
    {
        // Suggestions show only if requested and the adapter has rows. Below 1200 px of screen
        // height the call settings bar is always hidden. Above that, it shows exactly when the
        // suggestions are hidden.
        boolean isSuggestionVisible = visible && listSuggestions.getAdapter().getCount() > 0;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        if(displaymetrics.heightPixels < 1200)
        {
            call_settings_bar.setVisibility(View.GONE);
        }
        else
        {
            call_settings_bar.setVisibility(isSuggestionVisible ? View.GONE : View.VISIBLE);
        }

        listSuggestions.setVisibility(isSuggestionVisible ? View.VISIBLE : View.GONE);
    }

    private void resetNumberDisplay()
    {
        // Empties the number and hides the suggestion list.
        setCurrentlyDisplayedNumber("");
        setSuggestionVisible (false);
    }

    private void setCurrentlyDisplayedNumber (String number)
    {
        // Splits the number for display. Example: "+6591234567" with detected code "65" shows
        // "+65" and "91234567". An unknown code shows "+" and all the digits. A number without "+"
        // shows an empty code view. The field always keeps the whole string.
        if(number.length() > 0)
        {
            if(number.startsWith("+"))
            {
                String digits = number.substring(1);
                Country country = CountryUtility.getCountryFromNumber("+" + digits);
                if(country != null && country.getCc().length() > 0)
                {
                    String cc = country.getCc();
                    String numWithoutCC = digits.substring(cc.length());
                    textViewCountryCode.setText("+" + cc);
                    numberTextView.setText(numWithoutCC);
                }
                else
                {
                    textViewCountryCode.setText("+");
                    numberTextView.setText(digits);
                }
            }
            else
            {
                textViewCountryCode.setText("");
                numberTextView.setText(number);
            }
        }
        else
        {
            textViewCountryCode.setText("");
            numberTextView.setText("");
        }

        currentlyDisplayedNumber = number;
    }

    private String getNumberDisplay()
    {
        return currentlyDisplayedNumber;
    }

    public void selectCountryCode(View view)
    {
    	Intent countryListIntent = new Intent (getActivity(), CountryListSelectionActivity.class);
        startActivity(countryListIntent);
    }

    public void editPhoneNumber()
    {
        // Opens a phone-keyboard input prefilled with the current number, cursor at the end. On OK
        // the trimmed input is kept only if PhoneNumber reports it valid, otherwise a toast is
        // shown.
        final EditText inputEdt = new EditText(getActivity());
        inputEdt.setSingleLine(true);
        inputEdt.setInputType(InputType.TYPE_CLASS_PHONE);
        inputEdt.setMaxLines(1);
        inputEdt.setBackgroundColor(Color.TRANSPARENT);
        inputEdt.setText(currentlyDisplayedNumber);
        inputEdt.setSelection(currentlyDisplayedNumber.length());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.txt_phone));
        alertDialog.setView(inputEdt);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputStr = inputEdt.getText().toString().trim();
                PhoneNumber p = new PhoneNumber(inputStr);
                if(!p.isValidNumber())
                {
                    Globals.showToastMessage(getActivity(), getString(R.string.error_phone_number_invalid));
                }
                else
                {
                    setCurrentlyDisplayedNumber(inputStr);
                    textViewName.setText("");
                }
            }
        });

        alertDialog.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }

    public void removeSingleDigit(View view)
    {
        String display = getNumberDisplay();

        textViewName.setText("");
        // Drops the last character. "+65" becomes "+6", which is then re-split for display. An
        // empty number stays empty.
        String newDisplay = display.length() > 0 ? display.substring(0, display.length() - 1) : display;
        setCurrentlyDisplayedNumber(newDisplay);

        updateSuggestionList();
    }

    public boolean eraseAllDigits(View view)
    {
        // Clears the name and number and hides the suggestion list.
        textViewName.setText("");
        setCurrentlyDisplayedNumber ("");
        setSuggestionVisible(false);
        return true;
    }

    public boolean showNumberOptionsMenu(View view)
    {
    	final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.txt_select_options))
		.setItems(R.array.number_options, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		        // which indexes the number_options array: 0 copy, 1 paste, 2 edit, 3 clear. Copy
		        // does nothing when the number is empty.
		        switch(which)
		        {
		        	case 0: //copy to clipboard
				    	try
					    {
		        			if(currentlyDisplayedNumber.length() > 0)
		        			{
		        				clipboard.setText(currentlyDisplayedNumber);
		        				
		        				Globals.showToastMessage(getActivity(), String.format(getString(R.string.number_copied), currentlyDisplayedNumber));
		        			}
					    }
					    catch (Exception e) 
					    {
					    	Globals.writeLogMsg(e.toString());
					    }
				    	break;
		        		
		        	case 1: //paste
		        		try
		    		    {
		        			String clipboardContent = clipboard.getText().toString().trim();
		
		        			// Paste keeps the first 20 characters, then strips everything except
		        			// digits and "+". Example: " +65 9123-4567 " trims to "+65 9123-4567"
		        			// (13 characters), which becomes "+6591234567".
		        			clipboardContent = clipboardContent.substring(0, Math.min(clipboardContent.length(), 20));
		        			//accept only digits and +
		        			clipboardContent = clipboardContent.replaceAll("[^0-9+]", "");
		        			
		        			setCurrentlyDisplayedNumber (clipboardContent);
		
		        			textViewName.setText("");
		    		    }
		    		    catch (Exception e) 
		    		    {
		    		    	Globals.writeLogMsg(e.toString());
		    		    }
		        		break;
		        		
		        	case 2: //edit
		        		try
		    		    {
		        			editPhoneNumber();
		    		    }
		    		    catch (Exception e) 
		    		    {
		    		    	Globals.writeLogMsg(e.toString());
		    		    }
		        		break;
		        		
		        	case 3: //clear all
		        		try
		    		    {
		        			textViewName.setText("");
		        			setCurrentlyDisplayedNumber ("");
		    		    }
		    		    catch (Exception e) 
		    		    {
		    		    	Globals.writeLogMsg(e.toString());
		    		    }
		        		break;
		        		
		        	default:
		        		break;
		        }
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
    	
        return true;
    }

    private void hideKeyboard()
    {
        ActivityUtility.dismissKeyboard(getActivity());
    }

    /**
     * Set from the search boxes just before each filter run.
     */
    public static String lastSearchKeywordHome = "";
    public static String lastSearchKeywordAB = "";

    private void callContactNumber(final String contactName, final String contactNumber)
    {
        // Loads the number and name into the dial pad and opens it. The call itself is started
        // from the dial pad.
        setDialpadDefaultNumber(contactName, contactNumber);
        setComponentsVisibility(true, false);
    }

    private void setupListViewAB()
    {
    	// The list starts with no empty view and a visible loading indicator, until
    	// showContactExtensionDisplay runs after the contact database build.
    	listContactExt.setEmptyView(null);
    	loadingListViewAB.setVisibility(View.VISIBLE);
    	
    	listContactExt.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // A finger drag hides the keyboard.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                    // Starting a finger drag hides the keyboard and takes focus away from
                    // listSearchAB.
                    hideKeyboard();
                    listSearchAB.setEnabled(true);
                    listSearchAB.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        // The framework does not save or restore this list's state.
        listContactExt.setSaveEnabled(false);
    	
        listSearchAB.addTextChangedListener(new TextWatcher()
        {
	        @Override
	        public void afterTextChanged(Editable searchTextEditable)
	        {
	        	try
    			{
	        		// The adapter is chosen from the tab selected when the text changes. Until
	        		// that tab's list has been built its adapter is null, and the search does
	        		// nothing. Otherwise it filters 500 ms after the last edit and scrolls to the
	        		// top.
	        		ArrayAdapter itemAdapter = getContactRadioButton().isChecked() ? mAdapterContacts : mAdapterExtensions;
	        		if(itemAdapter == null)
	        		{
	        			return;
	        		}
	        		
	        		if(handlerSearchContacts != null)
	        		{
	        			handlerSearchContacts.removeCallbacksAndMessages(null);
	        		}
	        		handlerSearchContacts = new Handler();
	        		final ArrayAdapter itemAdapterFinal = itemAdapter;
	        		handlerSearchContacts.postDelayed(new Runnable()
	        		{
						@Override
						public void run()
						{
							synchronized(this)
				    		{
						        try
						        {
						        	lastSearchKeywordAB = listSearchAB.getText().toString().trim();
						        	Filter filter = itemAdapterFinal.getFilter();
						        	if(filter == null)
						        	{
						        		return;
						        	}
						        	
						        	Globals.writeLogMsg("Search items with " + lastSearchKeywordAB);
                                    filter.filter(lastSearchKeywordAB);
						        }
						        catch(Exception ex)
						        {
						        	Globals.writeLogMsg("Search failed: " + ex.getMessage());
						        	return;
						        }
						        
				            	try
					            {
				            		listContactExt.setSelection(0);
					            }
				            	catch(Exception ex)
					            {
					            	//
					            }
				    		}
						}
	        		}, 500);
    			}
    	        catch(Exception ex)
    	        {
    	            Globals.writeLogMsg("Home search error: " + ex.toString());
    	        }
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after)
	        {
	            //
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count)
	        {
	            //
	        }
        });
    }

    private void refreshContactList()
    {
    	new Thread()
        {
            public void run()
            {
		        // One row per contact display name, in the map's iteration order. Headers are
		        // added on the UI thread before the new adapter is shown.
		        final ArrayList<JSONObject> filledData = new ArrayList<JSONObject>();
		
		        try
		        {
		        	for(Map.Entry<String, ArrayList<String>> entry : Globals.numberForContactNames.entrySet())
		        	{
		        		String key = entry.getKey();
		        		JSONObject json = new JSONObject();
		        		json.put("name", key);
		        		filledData.add(json);		
		        	}
		        }
		        catch(Exception ex)
		        {
		        	Globals.writeLogMsg("Unable to parse contact list: " + ex.getMessage());
		        }
		        
		        Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable()
        		{
					public void run()
					{
						ArrayList<JSONObject> addedHeader = ContactItemAdapter.addHeaderToContactList(filledData);
						mAdapterContacts = new ContactItemAdapter(Globals.getHoiioPhoneActivity(), R.layout.contact_extension_item, addedHeader);
						showContactExtensionDisplay();
					}
        		});
            }
        }.start();
    }
    
    private void refreshExtensionList()
    {
    	new Thread()
        {
            public void run()
            {
		        // Keeps extension rows with a non-empty label and sorts them with
		        // String.compareTo, which is case-sensitive: "Zed" sorts before "alice". Parse
		        // failures leave whatever rows were collected so far.
		        final ArrayList<JSONObject> filledData = new ArrayList<JSONObject>();
		
		        try
		        {
		            UserSettings s = UserSettings.currentUserSettings();
		            String extensionListJson = s.getExtensionListJson();
		            JSONObject extensionListObject = new JSONObject(extensionListJson);
	            	JSONArray extensionListArray = extensionListObject.getJSONArray("list");
	                for(int i=0; i<extensionListArray.length(); i++)
	                {
	                    JSONObject jsonObject = (JSONObject) extensionListArray.get(i);
	                    String extensionName = jsonObject.get("extensionLabel").toString();
	                    if(extensionName.length() > 0)
	                    {
	                    	filledData.add(jsonObject);
	                    }
	                }
		
                    Collections.sort(filledData, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int diff = 0;
                            try {
                                String nameA = a.getString("extensionLabel");
                                String nameB = b.getString("extensionLabel");
                                diff = nameA.compareTo(nameB);
                            } catch (Exception ex) {
                                //
                            }
                            return diff;
                        }
                    });
                }
	            catch(Exception ex)
	            {
                    Globals.writeLogMsg("Unable to parse extension list: " + ex.getMessage());
	            }

                Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
			            // Headers are added and a new adapter is stored. The list only shows it if
			            // the extensions tab is selected.
			            ArrayList<JSONObject> addedHeader = ExtensionListItemAdapter.addHeaderToExtensionList(filledData);
			            HomeScreenFragment.this.mAdapterExtensions = new ExtensionListItemAdapter(Globals.getHoiioPhoneActivity(), R.layout.extension_item, addedHeader);
			            HomeScreenFragment.this.showContactExtensionDisplay();
                    }
                });
            }
        }.start();
    }
    
    private void showContactExtensionDisplay()
    {
    	try
    	{
    		// The contacts radio button is null when the home action bar layout is showing, and
    		// then nothing changes. The empty view is swapped in only for contacts and only after
    		// the database build.
    		if(getContactRadioButton() != null)
    		{
				if(getContactRadioButton().isChecked())
		        {
		        	listContactExt.setAdapter(mAdapterContacts);
		        	
		        	if(hasBuiltContactDb)
		        	{
		        		try
		    	        {
		        			listContactExt.setEmptyView(emptyFileViewAB);
		    	        	loadingListViewAB.setVisibility(View.GONE);
		    	        }
		    	        catch(Exception ex)
		    	        {
		    	        	Globals.writeExceptionMsg(ex);
		    	        }
		        	}
		        	
		            textViewEmptyFileDescAB.setText(R.string.msg_no_contacts);
		            imageViewEmptyLogoAB.setImageResource(R.drawable.phonebook_normal);
		        }
		        else
		        {
		        	listContactExt.setAdapter(mAdapterExtensions);
		        	
		            textViewEmptyFileDescAB.setText(R.string.msg_no_extensions);
		            imageViewEmptyLogoAB.setImageResource(R.drawable.no_extensions);
		        }
			}
		}
		catch(Exception ex)
		{
			Globals.writeLogMsg("showContactExtensionDisplay error: " + ex.toString());
		}
    }
    
    private void buildContactDatabase()
    {
    	// Skipped if run within the last 60 s. The thread then queries every phone row from the
    	// contacts provider.
    	long msPassed = System.currentTimeMillis() - lastBuildContactDatabase;
		if(msPassed < 60*1000)
		{
			Globals.writeLogMsg("Will not rebuild contact database. Secs passed: " + msPassed/1000);
    		return;
		}
		else
		{
			lastBuildContactDatabase = System.currentTimeMillis();
		}
    	
    	new Thread()
    	{
    		public void run()
    		{
    			try
    			{
    				//Build name->number list
    		    	Globals.writeLogMsg("Building contact database ...");
    		    	// Numbers are grouped by display name, so contacts sharing a name merge into
    		    	// one entry, and a number is never listed twice under the same name.
    		    	Globals.numberForContactNames.clear();
    		    	ArrayList<JSONObject> contactItems = new ArrayList<JSONObject>();
    		    	
    				Cursor cur = Globals.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    				         null, null, null, null);
    		
    				while(cur.moveToNext())
    				{ 
    					String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
    					String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    					// Numbers containing "*" or "#" are skipped. The rest are reduced to
    					// digits. Example: "+65 9123-4567" becomes "+6591234567".
    					if(number.contains("*") || number.contains("#"))
        				{
        					continue;
        				}
    					number = removeNonDigitFromNumber(number);
    		
    					ArrayList<String> existingNumbers;
    					if(Globals.numberForContactNames.containsKey(name))
    					{
    						existingNumbers = Globals.numberForContactNames.get(name);
    					}
    					else
    					{
    						existingNumbers = new ArrayList<String>();
    						
    						JSONObject json = new JSONObject();
                    		json.put("name", name);
                    		contactItems.add(json);
    					}
    					
    					if(!existingNumbers.contains(number))
    					{
    						existingNumbers.add(number);	
    					}
    					Globals.numberForContactNames.put(name, existingNumbers);
    				} 
    				cur.close();
    	           
    				Globals.writeLogMsg("Finished building database. Total contacts: " + contactItems.size());
    				// Suggestions are rebuilt only after the map is complete, because
    				// buildSuggestionList reads it.
    				buildSuggestionList();
    			}
    			catch(Exception ex)
    			{
    				Globals.writeLogMsg("Unable to parse contact list: " + ex.getMessage());
    			}
    			// Runs even after a failure, so the contacts list always leaves its loading state
    			// and shows whatever the map holds.
    			hasBuiltContactDb = true;
    			refreshContactList();
    		}
    	}.start();
    }
	
	// Remove non-digit characters, keeping a leading "+"
    private String removeNonDigitFromNumber(String inputNumber)
	{
		// Keeps digits only, and adds "+" back only when the input starts with it. Example: "(65)
		// 1234-5678" becomes "6512345678".
		String result = inputNumber.replaceAll("[^0-9]", "").trim();
		if(inputNumber.startsWith("+"))
		{
			result = "+" + result;
		}
		
		return result;
	}

    private BroadcastEventReceiver sipEvents = new BroadcastEventReceiver()
    {
        @Override
        public void onRegistration(String accountID, int registrationStateCode)
        {
            Globals.writeLogMsg("onRegistration accountID=" + accountID + " registrationStateCode=" + registrationStateCode);

            // Registration code 200 marks SIP as connected. Any other code marks it disconnected.
            if (registrationStateCode == 200)
            {
                Globals.writeLogMsg("SIP is registered");
                isSipConnected = true;
            }
            else
            {
                isSipConnected = false;
            }
        }
    };
    private boolean isSipConnected = false;
}
