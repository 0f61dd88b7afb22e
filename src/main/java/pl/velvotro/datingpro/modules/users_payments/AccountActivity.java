/*
 * Screen listing the signed-in user's account, services and packages in a one-column list. After
 * the login check passes, onCreate subscribes to AuthUser, sets up the RecyclerView and starts two
 * API requests. jdeferred joins their results, so the adapter receives services and packages
 * together. Each AuthUser notification pushes the current Account value into the adapter, and
 * onDestroy unsubscribes and clears the adapter. activateService asks for confirmation before
 * calling the services API.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import java.util.Observable;
import java.util.Observer;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import pl.velvotro.R;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.packages.api.PackagesApiClient;
import pl.velvotro.datingpro.modules.packages.handlers.PackagesResponseHandler;
import pl.velvotro.datingpro.modules.packages.models.UserPackage;
import pl.velvotro.datingpro.modules.services.api.ServicesApiClient;
import pl.velvotro.datingpro.modules.services.handlers.ServicesResponseHandler;
import pl.velvotro.datingpro.modules.services.models.UserService;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_payments.adapters.AccountAdapter;
import pl.velvotro.datingpro.modules.users_payments.models.Account;

public class AccountActivity extends BaseActivity implements Observer {

  /**
   * Both orientations use one column; setRecyclerViewLayout picks between these constants from the
   * current configuration.
   */
  private final int COLUMN_OF_LANDSCAPE = 1;
  private final int COLUMN_OF_PORTRATE  = 1;

  private RecyclerView mAccountList;

  private AccountAdapter adapter;

  /**
   * The adapter is built before onCreate with Account's value at that moment; update later
   * replaces that value.
   */
  public AccountActivity() {
    adapter = new AccountAdapter(this, Account.getValue());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When this check returns false, none of the setup runs and mAccountList stays null.
    if (checkUserLogin(true)) {
      // The activity is registered as an observer, so update runs on each AuthUser change until
      // onDestroy removes it.
      AuthUser.getInstance().load().addObserver(this);

      mAccountList = (RecyclerView) findViewById(R.id.account_list);
      mAccountList.setHasFixedSize(true);

      mAccountList.setAdapter(adapter);

      setRecyclerViewLayout();
      populateData();
    }
  }

  @Override
  public int getActivityLayout() {
    return R.layout.content_account;
  }

  @Override
  protected int getActiveMenuItemId() {
    return R.id.nav_account;
  }

  private void setRecyclerViewLayout() {
    int orientation = getResources().getConfiguration().orientation;

    int numberOfColumns;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      numberOfColumns = COLUMN_OF_LANDSCAPE;
    } else {
      numberOfColumns = COLUMN_OF_PORTRATE;
    }

    GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);

    mAccountList.setLayoutManager(manager);
  }

  @Override
  public void update(Observable o, Object arg) {
    adapter.setAccount(Account.getValue());
  }

  /**
   * The done callback runs only after both requests resolve. The fail callback runs on the first
   * rejection and receives that request's error strings.
   */
  public void populateData() {
    final Deferred servicesDeferred = new DeferredObject();
    final Deferred packagesDeferred = new DeferredObject();

    DeferredManager deferredManager = new DefaultDeferredManager();

    deferredManager.when(servicesDeferred.promise(), packagesDeferred.promise())
            .then(new DoneCallback<MultipleResults>() {
              @Override
              public void onDone(MultipleResults results) {
                // Results are indexed in the order the promises were given to when(): 0 for
                // services, 1 for packages.
                UserService[] userServices = (UserService[]) results.get(0).getResult();
                UserPackage[] userPackages = (UserPackage[]) results.get(1).getResult();

                adapter.setServices(userServices, userPackages);
              }
            }).fail(new FailCallback<OneReject>() {
      @Override
      public void onFail(OneReject reject) {
        // The reject value is the String[] from whichever onFailure ran first. Example: if
        // packages fails, its errors are shown and the services result is never passed to the
        // adapter.
        String[] errors = (String[]) reject.getReject();

        showMessages(errors);
      }
    });

    ServicesApiClient.getInstance().getMyServices(new ServicesResponseHandler() {
      @Override
      public void onSuccess(UserService[] userServices) {
        servicesDeferred.resolve(userServices);
      }

      @Override
      public void onFailure(String[] errors) {
        servicesDeferred.reject(errors);
      }
    });

    PackagesApiClient.getInstance().getMyPackages(new PackagesResponseHandler() {
      @Override
      public void onSuccess(final UserPackage[] packages) {
        packagesDeferred.resolve(packages);
      }

      @Override
      public void onFailure(String[] errors) {
        packagesDeferred.reject(errors);
      }
    });
  }

  public void activateService(final UserService userService) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    alertDialogBuilder.setTitle(getString(R.string.header_activate_service));
    // The confirmation text has the service name filled in. setCancelable(false) means only the
    // two buttons close the dialog.
    alertDialogBuilder.setMessage(String.format(getString(R.string.confirm_activate_service), userService.getName()))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The request is sent and the dialog closes at once; the outcome arrives later
                // through this handler.
                ServicesApiClient.getInstance().activateService(userService, new ServicesResponseHandler() {
                  @Override
                  public void onSuccess(String[] messages) {
                    userService.setActive(false);
                    adapter.updateService(userService);

                    showMessages(messages);
                  }

                  @Override
                  public void onFailure(String[] errors) {
                    showMessages(errors);
                  }
                });

                dialog.cancel();
              }
            })
            .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
      }
    });

    AlertDialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
  }

  @Override
  protected LanguagePages setLangs() {
    final LanguagePages languagePages = super.setLangs();

    // The title comes from the "page_account" language entry, falling back to the activity's
    // current title.
    getSupportActionBar().setTitle((languagePages.get("page_account", getTitle().toString())));

    return languagePages;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Every menu item is hidden, so none of the shared options appear on this screen.
    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Unsubscribes first, so AuthUser stops calling update on a destroyed activity.
    AuthUser.getInstance().deleteObserver(this);
    adapter.clearData();

    super.onDestroy();

    getDelegate().onDestroy();
  }
}
