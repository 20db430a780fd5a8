/*
 * Collects a message and a name, checks that neither is empty, and posts both to the server while
 * a progress view replaces the form. The reply is parsed as JSON, and its boolean under the key
 * "true" decides the outcome: on success the fields are cleared, UserMessages is opened and this
 * screen finishes; otherwise a toast is shown and the form comes back. A request queue is created
 * for each send and is stopped and set to null after the response or the error, so only one
 * request is in flight at a time.
 */
package com.velbenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessages extends AppCompatActivity {

    // UI references.
    TextInputEditText messageInput;
    TextInputEditText nameInput;
    Button sendButton;
    public View titleView;
    Context context = this;
    private View progressView;
    public RequestQueue requestQueue;
    private View formView;

    private static final String[] dummyCredentials = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_messages);
        messageInput = findViewById(R.id.sendmessages);
        nameInput = findViewById(R.id.sendnameuser);
        sendButton = findViewById(R.id.sendbutton);
        titleView = findViewById(R.id.sendtitletop);
        progressView = findViewById(R.id.login_progress);
        formView = findViewById(R.id.login_form);


        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptSend();
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSend();
            }
        });
    }

    /**
     * Clears old errors, then checks both fields so each empty one gets its own error. The message
     * is checked last, so when both are empty the focus goes to the message field.
     */
    private void attemptSend(){
        messageInput.setError(null);
        nameInput.setError(null);
        View focusView = null;

        String message = messageInput.getText().toString();
        String name = nameInput.getText().toString();

        boolean cancel = false;

        if(TextUtils.isEmpty(name)){
            nameInput.setError("يجب ان لا يكون فارغ");
            focusView = nameInput;
            cancel = true;
        }
        if(TextUtils.isEmpty(message)){
            messageInput.setError("يجب ان لا يكون فارغ");
            focusView = messageInput;
            cancel = true;
        }

        if(cancel){
            // focusView is always set whenever cancel is true, because each check sets both
            // together.
            focusView.requestFocus();
        }else{
            showProgress(true);
            sendMessage(message,name);
        }
    }

    public void sendMessage(String message, String name){
        Response.Listener<String> responseHandler = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The request is over whatever the answer, so the next send gets a new queue.
                requestQueue.stop();
                requestQueue = null;
                try {
                    JSONObject object = new JSONObject(response);
                    // A reply without this key, or one that is not JSON, throws JSONException and
                    // takes the failure toast path below.
                    boolean done = object.getBoolean("true");
                    showProgress(false);
                    if (done) {
                        Toast.makeText(
                                context,
                                "تم إرسال الرسالة بنجاح", Toast.LENGTH_SHORT
                        ).show();
                        messageInput.setText("");
                        nameInput.setText("");
                        // Finishing after the new screen starts keeps the back button from
                        // returning to the sent form.
                        startActivity(new Intent(context,UserMessages.class));
                        finish();
                    } else {
                        Toast.makeText(
                                context,
                                " لم يتم إرسال البيانات...", Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.v("hereos", e.toString());
                    Toast.makeText(
                            context,
                            " لم يتم إرسال البيانات...", Toast.LENGTH_SHORT
                    ).show();
                    showProgress(false);
                }
            }
        };
        MessageRequest request = new MessageRequest(
                message,
                name,
                responseHandler
        );
        enqueueRequest(request);
    }
    /**
     * Adds the request only when no queue exists; a send made while another request is still
     * pending is not queued.
     */
    public void enqueueRequest(MessageRequest request){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        }
    }
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The visibility is set before the fade and again when it ends, so the final state is
            // right even if the animation is cut short.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The progress view fades the opposite way from the form, so one of the two is visible
            // at any time.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * An inner class, so its error listener can use the activity's showProgress, requestQueue and
     * titleView. On a network error it restores the form, drops the queue so the next send can
     * create a fresh one, and shows a snackbar.
     */
    public class MessageRequest extends StringRequest {
        private Map<String,String> params = new HashMap<>();
        public MessageRequest(String message, String name,Response.Listener<String> responseHandler){
            super(Request.Method.POST,
                    "https://app-backend.example/home/messages/include/resltusersiq",
                    responseHandler,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showProgress(false);
                            requestQueue.stop();
                            requestQueue = null;
                            Snackbar.make(titleView, "لم يتم إرسال البيانات...", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
            // Volley sends the map returned by getParams as the form-encoded POST body, under the
            // keys m and n.
            params.put("m",message);
            params.put("n",name);
        }
        @Override
        public Map<String, String> getParams() {
            return params;
        }
    }
}
