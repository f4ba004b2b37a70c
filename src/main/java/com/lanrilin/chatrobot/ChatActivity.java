/*
 * Runs a timed chat session with a remote bot. When Enter is pressed, the question goes out over
 * HTTP on a background thread. The reply's HTML is cut down on the UI thread, and a second thread
 * types it into the response view one character at a time. A once-a-second timer shows how long
 * the session has lasted, and the activity's start, stop and finish are reported to the analytics
 * tracker. Cookies from one reply are sent with the next request, and after a growing number of
 * replies an interstitial ad is loaded and shown.
 */
package com.lanrilin.chatrobot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ChatActivity extends Activity {

	/**
	 * session and user show random names made at start, response receives the typed reply, and
	 * duration shows the elapsed time.
	 */
	TextView session, user,response, duration;
	EditText question;
	/**
	 * Written by a request thread when a reply sets exactly one cookie, and read by the next
	 * request thread to build Cookie headers; null until then.
	 */
	Header []cookies;
	/**
	 * Elapsed seconds, advanced once per timer tick on the UI thread and sent with the end-of-chat
	 * event.
	 */
	int counter;
	/**
	 * Ticks the clock; cancelled when the activity is destroyed.
	 */
	Timer timer;
	/**
	 * The reply being cut and typed, shared between the handler and the typing thread it starts.
	 */
	String aResponse;
	ProgressBar loading;
	
	private InterstitialAd interstitial;
	/**
	 * adCounter counts replies since the last ad; MAX_AD_COUNT replies trigger the next ad, and it
	 * grows by one per ad until it reaches MAXIMUM. Starting from 3 and 7, ads follow replies 3,
	 * 7, 12, 18 and 25, then every 7th reply.
	 */
	private int adCounter;
	private int MAX_AD_COUNT = 3 ;
	private int MAXIMUM = 7 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		
		
		
		// Alphabet of 61 characters used for the random session and guest names.
		String ALLOWED_CHARACTERS ="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789";
		
		session = (TextView) findViewById(R.id.session);
		user = (TextView) findViewById(R.id.user);
		duration = (TextView) findViewById(R.id.duration);
		loading = (ProgressBar)findViewById(R.id.loading);
		
		loading.setVisibility(ProgressBar.INVISIBLE);
		
		
		
		// The session gets 8 random characters, and the user gets "Guest-" plus 3, such as
		// "Guest-aB3".
		session.setText(generateString(new Random(),ALLOWED_CHARACTERS,8));
		user.setText("Guest-"+generateString(new Random(),ALLOWED_CHARACTERS,3));
		
		// The timer runs on its own thread, so each tick hands its view work to the UI thread.
		timer = new Timer();
		//Set the schedule function and rate
		timer.scheduleAtFixedRate(new TimerTask() {

		        @Override
		        public void run() {
		                //Called each time when 1000 milliseconds (1 second) (the period parameter)
		                runOnUiThread(new Runnable() {

		                        @Override
		                        public void run() {
		                        	
		                        	// Splits counter into h:mm:ss, padding minutes and seconds
		                        	// below 10; 3725 gives 1, 62%60=2 and 5, shown as 1:02:05.
		                        	// Hours are not padded.
		                        	int hConv = counter/3600;
		                        	int mConv = (counter/60)%60;
		                    		int sConv = counter%60;
		                    		duration.setText(hConv+":"+ (mConv<10? "0" : "") + mConv + ":" + (sConv<10? "0" : "") + sConv);
		                            counter ++;

		                        }
		                });

		        }

		//Set how long before to start calling the TimerTask (in milliseconds)
		}, 1000,
		//Set the amount of time between each execution (in milliseconds)
		1000);
		
		question = (EditText) findViewById(R.id.question);
		response = (TextView) findViewById(R.id.response);
		
		question.getBackground().setColorFilter(getResources().getColor(R.color.cremson), PorterDuff.Mode.SRC_ATOP);
		
		question.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Starts a new request built from the question's current text.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					
					Thread background = prepareRequestThread();
					background.start();
					
				}
				// Returning false leaves the key event to the EditText's own handling.
				return false;
			}
			
		});
		
		// Runs after response is looked up, since it sets that view's font.
		setFonts();
		
		
	}

	/**
	 * Builds but does not start the request thread. It reads the question and disables the input
	 * at once on the calling UI thread. The input is enabled again by the reply handler or by the
	 * error path.
	 */
	private Thread prepareRequestThread()
	{
				
				
				final List<NameValuePair> Nvps = new LinkedList<NameValuePair>();
	            Nvps.add(new BasicNameValuePair("input", question.getText().toString().trim()));
	            Nvps.add(new BasicNameValuePair("botid", "YOUR_BOT_ID"));
	            Nvps.add(new BasicNameValuePair("skin", "custom_input"));
	           
	           
	            // Form-encodes the parameters; spaces become "+", so "how are you" gives
	            // input=how+are+you.
	            final String par = URLEncodedUtils.format(Nvps, "utf-8");
	           	
	            // The base address can be overridden by the chatrobot.talk system property; the
	            // parameters ride in the query string.
	            final String URL = System.getProperty("chatrobot.talk", "http://sheepridge.pandorabots.com/pandora/talk?") + par;
	            question.setEnabled(false);
	            loading.setVisibility(ProgressBar.VISIBLE);
	           Thread background = new Thread(new Runnable() {
	            // A fresh client for each request, shut down in finally once this request ends.
	            private final HttpClient Client = new DefaultHttpClient();
	           
	            public void run()
	            {
	                try
	                {
    
	                    HttpPost httppost = new HttpPost(URL);
	                    
	                    //set user agent
	                    httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.130 Safari/537.36");
	                    //set content type
	                    httppost.addHeader("Content-Type", "application/xml");
	                    
	                    if (cookies!=null){
	                    	for (Header http : cookies){
	                    		// Keeps only the part before the first ';', so "sid=abc; Path=/"
	                    		// is sent as "sid=abc".
	                    		httppost.addHeader("Cookie", http.getValue().split(";", 2)[0]);
	                    	}
	                    }
	                    
	                    // Create a response handler
	                    final ResponseHandler<String> responseHandler = new BasicResponseHandler();
	                    final HttpResponse httpResponse = Client.execute(httppost);
	                    
	                    if (httpResponse.getHeaders("Set-Cookie").length == 1) //keep the cookie only when exactly one is set
	                    {
	                    	// Otherwise the cookies already held stay in use.
	                    	cookies = httpResponse.getHeaders("Set-Cookie");
	                    }
	                    //check for response and handle
	                    String setServerResp = responseHandler.handleResponse( httpResponse );
	                    
	                    
	                    
		                     
	                    threadMsg( setServerResp );
	                }
	                catch ( Throwable t )
	                {
	                	// Any failure lands here, including a status of 300 or above, which
	                	// BasicResponseHandler turns into an exception. The toast and re-enabling
	                	// must run on the UI thread.
	                	runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            Toast.makeText(getApplicationContext(), getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
			   				    question.setEnabled(true);
					            loading.setVisibility(ProgressBar.INVISIBLE);
	                        }
	                    });
					   
	                }
	                finally
	                {
	                	// Releases connections whether the request worked or failed.
	                	Client.getConnectionManager().shutdown();
	                }
	            }
	 
	            private void threadMsg(String msg) {
	               
	            	// Only a non-empty reply is posted to the handler.
	            	if (!msg.equals(null) && !msg.equals("")){
		            	
		            	Message msgObj = handler.obtainMessage();
		            	Bundle b = new Bundle();
		            	b.putString("message", msg);
		            	msgObj.setData(b);
		            	handler.sendMessage(msgObj);
	            	}
	            	
	            }
	 
	            // Created while this Runnable is built on the UI thread, so it is bound to that
	            // thread's looper and handleMessage may touch views.
	            @SuppressLint("HandlerLeak")
				private final Handler handler = new Handler(){
	            	
	            	@Override
	            	public void handleMessage(Message msg) {
	            	    	//get server reply and remove the html tags around the reply
		            	aResponse = msg.getData().getString("message");
		            	// Skips past the 18-character bot-name marker, then cuts at the first
		            	// line-break tag after it. If either is missing, the reply is replaced
		            	// with a fixed apology.
		            	int startInd = aResponse.indexOf("<b>A.L.I.C.E.:</b>");
		            	if (startInd > -1)
		            		aResponse = aResponse.substring(startInd+18);
		            	int endInd = aResponse.indexOf("<br/>");
		            	
		            	if (startInd > -1 && endInd> -1){	
		            		aResponse = aResponse.substring(0, endInd);
		            	}
		            	else
		            	{
		            		aResponse = "Hmm.. There is a problem in my side! What did you said ?";
		            	}
		            	
		            	//type reply
		            	
		            	if (aResponse!=null)
        		        {
		            		// Typing runs on its own thread so the 50 ms pauses don't block the
		            		// UI. Each view change is posted back to the UI thread, so a
		            		// 40-character reply takes about 2 seconds.
		            		Thread t = new Thread(new Runnable() {
				            	
		            			public void run() {
			   				     
			   				     // Removes the first "answer = " occurrence before splitting into
			   				     // characters.
			   				     char[] result = aResponse.replaceFirst("answer = ", "").toCharArray();
			   				     
			   				     runOnUiThread(new Runnable(){
						            	@Override
						  				public void run() {
						  					
						  					// Posted before any character, so the old reply and
						  					// the question are cleared first; posts run in order.
						  					response.setText("");
						   				    question.setText("");
						   				    
									    }
						           });
	
			   				    for (final char c : result) 
			   				    {
						           runOnUiThread(new Runnable(){
						            	@Override
						  				public void run() {
						  					// Appends one character by rebuilding the view's text.
						  					response.setText(response.getText()+""+c);
									    }
						           });
						           
						           try {
						        	   Thread.sleep(50);
						           } catch (InterruptedException e) {
					
						        	   e.printStackTrace();
						           }
			   				    }
			   				    
			   				  //display ad
				                
				                runOnUiThread(new Runnable(){
					            	@Override
					  				public void run() {
					  					
					  					
					  					// Counted once per typed reply, after its last character
					  					// is queued.
					  					adCounter++;
					  					
					  					if (adCounter == MAX_AD_COUNT)
						                {
						                	adCounter = 0;
						                	if (MAX_AD_COUNT < MAXIMUM)
						                		MAX_AD_COUNT++;
						                	// The ad comes 3 s later, without holding up the UI thread.
						                	response.postDelayed(new Runnable(){
						                		@Override
						                		public void run() {
						                			showPub();
						                		}
						                	}, 3000);
						                }
					  					
					  					
								    }
					           });
			   				    
			            	
			            	} });
		            		
		            		t.start();
				            
				          
				            // Re-enabled as soon as typing starts, so a new question can be sent
				            // while the last reply is still being typed.
				            question.setEnabled(true);
				            loading.setVisibility(ProgressBar.INVISIBLE);
		            	
		            	
        		        }
        		        else
        		        {
        		        	Toast.makeText(getBaseContext(), "Server Error: ", Toast.LENGTH_LONG).show();
        		        }

	   				  } };   });
	            
	            return background;
	 }
	
	
	/**
	 * Makes a new interstitial on each call and shows it from the listener once loading finishes.
	 */
	void showPub(){
		
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    AdRequest adRequest = new AdRequest.Builder().build(); 
	    interstitial.loadAd(adRequest);   
	    
	    interstitial.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	        	displayInterstitial();
	        }
	    });

	
	}
	
	public void displayInterstitial() {
	  // show is called only after loading has finished.
	  if (interstitial.isLoaded()) {
	     interstitial.show();
	  }
	}
	
	/**
	 * Picks each of length characters on its own from characters, with repeats allowed; a length
	 * of 0 gives an empty string.
	 */
	public String generateString(Random rng, String characters, int length)
	   {
	       char[] text = new char[length];
	       for (int i = 0; i < length; i++)
	       {
	           text[i] = characters.charAt(rng.nextInt(characters.length()));
	       }
	       return new String(text);
	   }
	
	void setFonts(){
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SourceCodePro-Regular.ttf");
		
		response.setTypeface(tf);
	}

	 @Override
	  protected void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop for the tracker's session.
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	  
	  @Override
	  protected void onDestroy() {
	    // Stops the ticks, which would otherwise keep posting to this activity's views.
	    timer.cancel();
	    super.onDestroy();
	  }
	  
	  @Override
	  public void finish() {
		
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
	    // Reports the session end with the shown h:mm:ss text as label and the seconds count as
	    // value.
	    easyTracker.send(MapBuilder.createEvent("END_CHAT", "duration",
	        duration.getText().toString(), (long)counter).build());
		
		  super.finish();
	  }
	

}
