/*
 * Lists the available languages and lets the user switch between them. The constructor registers
 * the adapter as an observer of the Languages singleton, and any notification redraws the list;
 * setData replaces the list outright. Each row shows a language name and displays a marker when
 * its "code" matches the current Language. Tapping a row asks the API to change language; on
 * success it re-initialises Base and swaps the default Locale, showing the LanguageActivity
 * progress indicator until the callbacks finish. Rows must sit inside a LanguageActivity, or a
 * ContextWrapper around one, because the click handler casts to it.
 */
package pl.velvotro.datingpro.application.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.Language;
import pl.velvotro.application.models.Languages;
import pl.velvotro.datingpro.application.LanguageActivity;
import pl.velvotro.datingpro.application.R;
import pl.velvotro.datingpro.application.api.MobileApiClient;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> implements Observer {

    /**
     * Each map describes one language and is read through the keys "id", "name" and "code".
     */
    private ArrayList<Map<String, String>> mLanguages = new ArrayList<>();

    public LanguageAdapter() {
        Languages.getInstance().addObserver(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.language_row, parent, false);

            return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Final, so the click listener below captures this row's map rather than a position that
        // could later change.
        final Map<String, String> language = mLanguages.get(position);

        holder.mName.setText(language.get("name"));

        // String.valueOf turns a missing code into the text "null", so equals is never called on
        // null.
        if(String.valueOf(language.get("code")).equals(Language.getInstance().get().get("code"))){

            holder.mStatus.setVisibility(View.VISIBLE);
        }
        else{

            // INVISIBLE keeps the marker's space in the layout, unlike GONE.
            holder.mStatus.setVisibility(View.INVISIBLE);
        }

        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context context = view.getContext();

                // The view may hold a ContextWrapper instead of the activity. Only one level is
                // unwrapped, and the cast below throws ClassCastException if the result is still
                // not a LanguageActivity.
                if(!(context instanceof LanguageActivity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }

                final LanguageActivity activity = (LanguageActivity) context;
                // The progress indicator stays on until one of the callbacks below turns it off.
                activity.showProgress(true);

                MobileApiClient mApiClient = new MobileApiClient();
                // parseInt throws NumberFormatException if "id" is missing or not numeric.
                mApiClient.changeLanguage(Integer.parseInt(language.get("id")), new MobileResponseHandler() {

                    @Override
                    public void onSuccess() {

                        // Runs only after the server accepts the change. Progress is hidden when
                        // init reports back, whether it succeeds or fails.
                        Base.getInstance().init(new MobileResponseHandler() {

                            @Override
                            public void onSuccess() {
                                activity.showProgress(false);
                            }

                            @Override
                            public void onFailure(String[] message) {
                                activity.showProgress(false);
                            }
                        });

                        // The locale is switched straight after init is started, without waiting
                        // for its callback.
                        Locale locale = new Locale(getLocale(language.get("code")));
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        // Updates the application context's resources, so resource lookups through
                        // that context follow the new locale.
                        Base.getInstance().getApplicationContext().getResources().updateConfiguration(config, null);

                    }

                    @Override
                    public void onFailure(String[] message) {

                        activity.showProgress(false);
                    }
                });
            }

        });
    }

    @Override
    public int getItemCount() {
        return mLanguages.size();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any notification from Languages rebinds every row; the observable and its argument are
        // ignored.
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Map<String, String>> values) {

        mLanguages = values;

        notifyDataSetChanged();

    }

    /**
     * Only "ru" gives "ru_RU". Every other code, null included, gives "en_EN"; for example, "de"
     * gives "en_EN".
     */
    private String getLocale(String languageCode){

        if(languageCode != null && languageCode.equals("ru")){
            return "ru_RU";
        }
        else{
            return "en_EN";
        }
    }

    public void clearData() {
        // setData stores the caller's list itself, so clearing here empties that caller's list
        // too. The view is not notified.
        mLanguages.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView mName;
        ImageView mStatus;
        LinearLayout mItem;

        ViewHolder(View itemView){
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.language_name);
            mStatus = (ImageView) itemView.findViewById(R.id.language_active);
            mItem = (LinearLayout) itemView.findViewById(R.id.language_item);
        }

        /**
         * Runs only when the garbage collector finalizes the holder, which happens at no fixed
         * time.
         */
        @Override
        protected void finalize() throws Throwable {

            mStatus.setImageDrawable(null);
            super.finalize();
        }
    }
}
