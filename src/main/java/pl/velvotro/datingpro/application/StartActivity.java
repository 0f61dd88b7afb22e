package pl.velvotro.datingpro.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;

/**
 * Class: StartActivity<br/>
 * Contains:
 *  <ul>
 *      <li>link to Registration</li>
 *      <li>link to Login Page</li>
 *      <li>link to Language selection</li>
 *      <li>social networks authorisation links</li>
 *  </ul>
 * Launches:
 *  <ul>
 *      <li>LoginActivity</li>
 *      <li>RegisterActivity</li>
 *      <li>LanguageActivity</li>
 *  </ul>
 *
 */
public class StartActivity extends BaseActivity{

    private static final String SOCIAL_BOX = "social_box";

    private boolean actionBarEnabled = false;

    private Button mRegisterView;

    private TextView mSignInView;

    private TextView mLanguageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Check if the user is logged in<br/>
         * If yes, redirect to MainActivity<br/>
         * If not, proceed
         */
        if (checkUserLogin(true)) {
            Base.getInstance().startApplicationActivity("MainActivity");
        }
        else {

            /**
             * Links to RegisterActivity (Module: Users)
             */
            mRegisterView = (Button) findViewById(R.id.sign_up);
            mRegisterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("users", "RegisterActivity");
                }
            });

            /**
             * Links to LoginActivity (Module: Users)
             */
            mSignInView = (TextView) findViewById(R.id.sign_in);
            // Alpha 80 of 255 leaves the button background about 31% opaque.
            mSignInView.getBackground().setAlpha(80);
            mSignInView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("users", "LoginActivity");
                }
            });

            /**
             * Links to LanguageActivity
             */
            mLanguageView = (TextView) findViewById(R.id.language);
            mLanguageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base.getInstance().startApplicationActivity("LanguageActivity");
                }
            });

            /**
             * Authorisation links from social networks
             * If enabled
             */
            if(Arrays.asList(Base.getActiveModules()).contains("users_connections")
                && ( !Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().getGoogleAppId().isEmpty() )){

                /**
                 * Get the SocialLoginFragment class from the module Users_Connections
                 * Dynamically load the fragment if possible
                 */
                try {
                    // The fragment class is loaded by name, so this activity compiles without the
                    // users_connections module. If the class is absent, the error is logged and
                    // the box stays visible but empty.
                    String classPath = "pl.velvotro.datingpro.modules.users_connections.SocialLoginFragment";
                    Class<?> clazz = Class.forName(classPath);

                    // Get an instance of the FragmentManager
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // The tag check stops a second SocialLoginFragment being added when a fragment
                    // with this tag is already present, for example one restored after recreation.
                    if(getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                        // Create the fragment and add it to the 'social_box' FrameLayout
                        Fragment fragment = (Fragment) clazz.newInstance();
                        fragmentTransaction.add(R.id.social_box, fragment, SOCIAL_BOX);
                    }
                    // The transaction is committed and put on the back stack even when the tag
                    // check added nothing, so Back first reverses this transaction.
                    fragmentTransaction.addToBackStack(null);
                    // Commit the changes
                    fragmentTransaction.commit();

                } catch (ClassNotFoundException e) {
                    Log.e("APP", "No social login fragment");
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
            else{

                // The container is hidden when no social login is offered, so it takes no space.
                findViewById(R.id.social_box).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets layout which will be used by this activity
     * <p><b>Overrides of method in {@link BaseActivity}</b></p>
     * @see BaseActivity#getActivityLayout()
     *
     * @return layout id
     */
    @Override
    public int getActivityLayout(){
        return R.layout.content_start;
    }

    /**
     * Action bar is disabled for this activity
     * <p><b>Overrides of method in {@link BaseActivity}</b></p>
     * @see BaseActivity
     * @return <code>false</code>
     */
    @Override
    public boolean isActionBar(){

        // Always false, so the base class gets no action bar for this screen.
        return actionBarEnabled;
    }

    /**
     * Sets languages for views.
     * @see BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // setLangs runs after super.onResume, so the texts are refreshed each time the screen
        // returns, for example after a language change in LanguageActivity.
        setLangs();
    }

    /** Reloads page with languages
     * @see BaseActivity#setLangs()
     * @see BaseActivity
     */
    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        mRegisterView.setText(languagePages.get("btn_register", getString(R.string.btn_register)));
        // The sign-in label is shown upper-cased in the default locale.
        mSignInView.setText(languagePages.get("btn_login", getString(R.string.btn_login)).toUpperCase());
        mLanguageView.setText(languagePages.get("btn_change_lang", getString(R.string.link_language)));

        if(Arrays.asList(Base.getActiveModules()).contains("users_connections") && ( ! Base.getInstance().getFacebookAppId().isEmpty() || ! Base.getInstance().getGoogleAppId().isEmpty() )) {
            try {
                String classPath = "pl.velvotro.datingpro.modules.users_connections.SocialLoginFragment";
                Class<?> clazz = Class.forName(classPath);
                // setLangs is called through reflection because the fragment class is not known
                // when this class is compiled. getDeclaredMethod finds only a method declared on
                // that class itself, taking exactly a LanguagePages. The listed failures are
                // ignored and the fragment texts stay as they were.
                Method method = clazz.getDeclaredMethod("setLangs", LanguagePages.class);
                method.invoke(getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX), languagePages);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {

            }
        }
        return languagePages;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
