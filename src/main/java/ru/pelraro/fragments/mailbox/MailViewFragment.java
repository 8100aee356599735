/*
 * Shows one mail message: a header built from a HeaderInfo (subject, date, sender and recipient
 * bubbles, flag and read icons), the HTML body in a WebView, an attachment gallery, a top bar for
 * stepping to neighbouring messages and a bottom bar for reply, move, spam and trash. The fragment
 * arguments carry a serialized HeaderInfo whose id drives everything. Once the mailbox binding
 * connects, loadMessage asks the data manager for the content, and onMessageContent renders it
 * through showContent. An ORMLite query for the current row then lets MessageQueryHandler find the
 * previous and next ids in the same folder and account. Server-side changes run as
 * AccessibilityActions through the activity's SimpleAccessor, dialogs answer through
 * setTargetFragment and onActivityResult by request code, and download progress arrives through
 * FragmentHandler, which holds the fragment only weakly.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;
import com.bridelio.android.view.web.TitleBarWebViewInterface;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.ctrl.dialogs.ActionListDialog.ActionItem;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveFromTrashDialog;
import ru.pelraro.ctrl.dialogs.MoveToTrashDialog;
import ru.pelraro.ctrl.dialogs.OpenAttachDialog;
import ru.pelraro.fragments.adapter.ListItemAdapter;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.ActionBar.ActionBarItem;
import ru.pelraro.mailbox.FolderListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.MessageContentListener;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.attachments.AttachInfo;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.AttachmentSendCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ContactInfoListener;
import ru.pelraro.ui.FileBrowserActivity;
import ru.pelraro.ui.MailBoxBindingFragment;
import ru.pelraro.util.AlertDialogs;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.FileUtils;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * The host activity must be both a ContactInfoListener and a BaseMailActivity, because onAttach
 * casts it to both. The arguments must hold a HeaderInfo before onCreateView runs, because
 * bindHeader and setupBottomBar dereference headerInfo there.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MailViewFragment")
@SuppressLint({ "ValidFragment", "ValidFragment" })
public class MailViewFragment extends MailBoxBindingFragment implements OnSharedPreferenceChangeListener,
FolderListener, MessageContentListener {

  private static final Log LOG = Log.getLogger(MailViewFragment.class);
  // Key under which the launching Intent extra and the fragment argument Bundle both store the
  // serialized HeaderInfo; createFromIntent copies the value from one to the other.
  public static final String extraMailHeaderInfo = "extra_mail_header_info";

  public static final String actionReadMsg = "actionReadMsg";
  // Tokens passed to startQuery and switched on in MessageQueryHandler.onQueryComplete to tell
  // which of the three queries has finished.
  public static final int prevQueryToken = 1;
  public static final int nextQueryToken = 2;
  public static final int loadQueryToken = 3;
  // The what value of download-progress messages; FragmentHandler.handleMessage switches on the
  // literal 1, which equals this constant.
  public static final int progressMessageWhat = 1;

  private View headerView;
  private LinearLayout fromBlock;
  private LetterView toBlock;
  private LetterView ccBlock;
  private TextView subjectView;
  private TextView dateView;
  private ImageView flaggedIcon;
  private ImageView readIcon;

  private View progressBar;

  private TextView showHiddenButton;
  private View showHiddenLayout;

  private TextView attachCountLabel;
  private TextView attachSizeLabel;
  private View hiddenBlock;
  private BottomBar bottomBar;
  private MailApplication application;
  private CommonDataManager dataManager;
  private SimpleAccessor accessor;
  private ActionBar actionBar;

  private View attachCounterView;
  private AdapterView<ListAdapter> attachmentsGallery;
  private ListItemAdapter<Attach> attachAdapter;

  // Header currently shown. It first comes from the arguments and is replaced by setHeaderInfo
  // when the user steps to a neighbour. ContentHeaderInfo reads and writes flag, unread, folder
  // and account through this field.
  private HeaderInfo<?> headerInfo;
  private int attachCount;
  private Collection<Attach> attachments;
  MailMessageContent messageContent;
  private String fromAddress;
  WebView webView;
  private MailboxProfile mailboxProfile;
  private AsyncDbHandler queryHandler;
  // Headers of the neighbouring messages, or null when there is none. MessageQueryHandler sets
  // them; updateActionButtons shows or hides the up and down buttons from them, and
  // openNextMessage and openPreviousMessage load them.
  private HeaderInfo<MailMessage> prevHeaderInfo;
  private HeaderInfo<MailMessage> nextHeaderInfo;
  // Database row for messageId, filled by the load query; the previous and next queries compare
  // row ids against it, so it must be set before they run.
  private MailMessage currentMessage;

  private int requestId;
  // Id that every server action here targets (mark, move, spam, trash, download). The
  // open-neighbour actions change it before loading, so later actions follow the newly shown
  // message.
  private String messageId;
  private ContactInfoListener contactHost;

  private TitleBarWebViewInterface titleBarView;

  private ProgressDialog progressDialog;

  // Stays zero until onCreateView reads the padding dimension.
  private int paddingPx = 0;

  // A new handler is created for each download and passed to the data manager; onDetach clears its
  // weak reference so progress messages arriving afterwards are ignored.
  protected FragmentHandler fragmentHandler;

  boolean finishPending = false;

  // Dispatches a synthetic key event to the web view, then vibrates for 50 ms. It is used only by
  // the long-click listener that loadBodyHtml installs on platforms below Honeycomb.
  private void pressKeyAndVibrate(WebView webView) {
    KeyEvent mEvent = new KeyEvent(0, 0, 0, 59, 0, 0);
    mEvent.dispatch(webView);
    Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(50);
  }

  public MailViewFragment() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Both casts throw ClassCastException if the activity does not implement the expected types,
    // so the host activity must provide them.
    this.contactHost = (ContactInfoListener)activity;
    accessor = ((BaseMailActivity)activity).getAccessor();
  }

  private final WebViewClient webViewClient = new MailWebViewClient();

  private SharedPreferences preferences;

  @Override
  public void onDetach() {
    super.onDetach();
    if (fragmentHandler != null) {
      // Clears the weak reference so a download still running after detach cannot call back into
      // this fragment.
      fragmentHandler.clearFragment();
    }
  }

  private void updateTitle() {
    MailBoxFolder currentFolder = currentFolder();
    // Uses the current folder's name, or the incoming-mail label when the data manager returns no
    // folder.
    actionBar.setTitle((currentFolder == null) ? getString(R.string.mailbox_incoming) : currentFolder.getName(getActivity()));
  }

  protected MailBoxFolder currentFolder() {
    // The activity is passed as the error delegate, so it must also implement
    // AccessibilityErrorDelegate.
    return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate)getActivity(),
        null), dataManager.getCurrentFolderId());
  }

  // Receives the results of the three ORMLite queries started through startQuery and turns them
  // into currentMessage, prevHeaderInfo and nextHeaderInfo. The load result triggers the other two
  // queries, so neighbours are always computed against a fresh currentMessage.
  private class MessageQueryHandler extends AsyncDbHandler {

    @Override
    protected void onQueryComplete(int token, Object cookie, List<?> results) {
      switch (token) {
      // The previous query returns rows with id at or below the current one, sorted descending.
      // For current id 50 and rows 50, 48, 45, trimming from the front drops 50 and leaves 48, 45,
      // so the first row, 48, becomes the previous message.
      case prevQueryToken:
        if (results != null) {
          trimToMessage((List<MailMessage>)results, currentMessage.getId(), false);
          if (!results.isEmpty()) {
            MailMessage messageData = (MailMessage)results.get(0);
            prevHeaderInfo = new MailMessageHeaderInfo(messageData);
          } else {
            prevHeaderInfo = null;
          }
        } else {
          prevHeaderInfo = null;
        }
        updateActionButtons();
        break;
      // The next query returns rows with id at or above the current one, also sorted descending.
      // For current id 50 and rows 60, 55, 50, trimming from the back drops 50 and leaves 60, 55,
      // so the last row, 55, the nearest higher id, becomes the next message.
      case nextQueryToken:
        if (results != null) {
          trimToMessage((List<MailMessage>)results, currentMessage.getId(), true);
          if (!results.isEmpty()) {
            MailMessage messageData = (MailMessage)results.get(results.size() - 1);
            nextHeaderInfo = new MailMessageHeaderInfo(messageData);
          } else {
            nextHeaderInfo = null;
          }
        } else {
          nextHeaderInfo = null;
        }
        updateActionButtons();
        break;
      case loadQueryToken:
        // Only the first row is used. The neighbour queries start only after currentMessage is
        // set, because both read its id.
        if (results != null && !results.isEmpty()) {
          currentMessage = (MailMessage)results.get(0);
          if (currentMessage != null) {
            queryPreviousMessages(currentMessage.getId());
            queryNextMessages(currentMessage.getId());
          }
        }
        break;
      }
    }

    // Removes entries from one end of the list up to and including the message with the given id
    private void trimToMessage(List<MailMessage> list, String msgId, boolean reverse) {
      // If msgId never appears, the loop removes every entry and the caller treats the empty list
      // as no neighbour. A single matching entry is removed too, which also leaves the list empty.
      if (reverse) {
        while (list.size() > 0 && !list.get(list.size() - 1).getId().equals(msgId)) {
          list.remove(list.size() - 1);
        }
        if (!list.isEmpty() && list.get(list.size() - 1).getId().equals(msgId)) {
          list.remove(list.size() - 1);
        }
      } else {
        while (list.size() > 0 && !list.get(0).getId().equals(msgId)) {
          list.remove(0);
        }
        if (!list.isEmpty() && list.get(0).getId().equals(msgId)) {
          list.remove(0);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the attachment chosen before recreation, so a folder-picker result delivered later
    // can still start its download.
    if (savedInstanceState != null) {
      this.selectedAttach = (Attach)savedInstanceState.getSerializable(selectedAttachKey);
    }
    
    queryHandler = new MessageQueryHandler();
    // The listener is registered here, but onSharedPreferenceChanged does nothing.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    preferences.registerOnSharedPreferenceChangeListener(this);
    application = (MailApplication)getActivity().getApplicationContext();
    dataManager = application.getDataManager();

    // Must run in onCreate, before onCreateView, because the header and the bottom bar are built
    // from the headerInfo it sets.
    loadArguments();
  }

  @SuppressLint("NewApi")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.mailview, container, false);

    // The header is inflated on its own and embedded as the web view's title bar, so it scrolls
    // together with the message body.
    this.headerView = inflater.inflate(R.layout.mailview_header);
    this.titleBarView = (TitleBarWebViewInterface)v.findViewById(R.id.mailbox_mailmessage_content_view);
    this.webView = titleBarView.getWebView();

    ((TitleBarWebViewInterface)v.findViewById(R.id.mailbox_mailmessage_content_view)).setEmbeddedTitleBarCompat(headerView);

    this.fromBlock = (LinearLayout)headerView.findViewById(R.id.from_addr_block);
    this.toBlock = (LetterView)headerView.findViewById(R.id.to_addr_block);
    this.ccBlock = (LetterView)headerView.findViewById(R.id.cc_addr_block);
    this.progressBar = headerView.findViewById(R.id.progress_bar);
    this.showHiddenButton = (TextView)headerView.findViewById(R.id.show_hidden_btn);
    this.showHiddenLayout = headerView.findViewById(R.id.show_hidden_btn_layout);
    // Needs the button and its layout found above; it fixes the minimum width before the label
    // text is ever toggled.
    updateHiddenButtonWidth();
    this.attachCountLabel = (TextView)headerView.findViewById(R.id.mailbox_attach_count_label);
    this.attachSizeLabel = (TextView)headerView.findViewById(R.id.mailbox_attach_size_label);
    this.hiddenBlock = headerView.findViewById(R.id.hidden_block);

    this.actionBar = (ActionBar)v.findViewById(R.id.top_bar);
    // setItems places the up and down buttons, and back is appended after them;
    // updateActionButtons later hides whichever neighbour is missing.
    actionBar.setItems(new ActionBarItem[] { upButtonItem, downButtonItem });
    actionBar.addItem(backButtonItem);

    this.attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
    this.bottomBar = (BottomBar)v.findViewById(R.id.bottom_bar);
    // Reads headerInfo's folder once, so the spam buttons fit the folder the fragment was opened
    // with and are not rebuilt on later navigation.
    setupBottomBar();

    this.subjectView = (TextView)headerView.findViewById(R.id.mailbox_mailmessage_content_theme);
    this.dateView = (TextView)headerView.findViewById(R.id.mailbox_mailmessage_content_date);
    this.flaggedIcon = (ImageView)headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
    this.flaggedIcon.setOnClickListener(flaggedClickListener);
    this.readIcon = (ImageView)headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
    this.readIcon.setOnClickListener(new ReadToggleClickListener());

    // Passes false because a header from arguments has no real To list (the message and push
    // headers return an empty string), so no empty-recipient placeholder is shown.
    bindHeader(headerInfo, false);

    this.attachmentsGallery = (AdapterView<ListAdapter>)headerView.findViewById(R.id.attachments_gallery);

    // Kept for getPaddingPx.
    paddingPx = (int)getResources().getDimension(R.dimen.mail_view_letter_content_padding);

    return v;
  }

  private void updateHiddenButtonWidth() {
    // The minimum width is the horizontal padding plus the wider of the two upper-case labels
    // (hide and show), so switching between them never changes the layout width.
    int width = (int)(this.showHiddenButton.getPaddingLeft() + this.showHiddenButton.getPaddingRight() + Math.max(this.showHiddenButton.getPaint().measureText(
        getString(R.string.mailbox_hide).toUpperCase()), this.showHiddenButton.getPaint().measureText(
        getString(R.string.mailbox_show).toUpperCase())));

    this.showHiddenLayout.setMinimumWidth(width);
  }

  // Base WebView setup. JavaScript is left off here; configureWebSettings calls this first and
  // then switches JavaScript on and fixes the zoom settings, so the later calls win.
  public void configureWebView(WebView webView) {
    webView.setVerticalScrollBarEnabled(true);
    webView.setVerticalScrollbarOverlay(true);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setLongClickable(true);
    WebSettings settings = webView.getSettings();
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setUseWideViewPort(true);
    // The value is a percentage, so the page opens at the smallest scale the wide viewport allows.
    webView.setInitialScale(1);
    settings.setJavaScriptEnabled(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setRenderPriority(RenderPriority.HIGH);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      configureZoomControls(webView);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void configureZoomControls(WebView webView) {
    // Hides the on-screen zoom buttons when the device reports a multitouch screen. When called
    // through configureWebSettings, this setting is overwritten with false right afterwards.
    PackageManager pm = this.getActivity().getPackageManager();
    boolean isMultitouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
        || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
    webView.getSettings().setDisplayZoomControls(!isMultitouch);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Binding the mailbox and registering the observer before super keeps them paired with the
    // unbind and unregister calls in onDestroyView.
    bindMailBox();
    dataManager.registerObserver(mailObserver);
    super.onViewCreated(view, savedInstanceState);
  }

  private void loadArguments() {
    Bundle arguments = getArguments();
    if (arguments != null) {
      readHeaderInfo(arguments);
    }
  }

  private void readHeaderInfo(Bundle header) {
    // A missing extra leaves headerInfo and messageId unchanged, which is null for a fresh
    // fragment.
    HeaderInfo<?> headerData = (HeaderInfo<?>)header.getSerializable(extraMailHeaderInfo);
    if (headerData != null) {
      headerInfo = headerData;
      messageId = headerInfo.getId();
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onPause() {
    super.onPause();
    // WebView.onPause exists only from Honeycomb MR1, hence the version check; onResume mirrors
    // it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      webView.onPause();
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
    // Runs only when content was already loaded, as after returning from another screen. It
    // re-checks folder access and reloads the body; if access is denied, the shown body is
    // cleared.
    if (messageContent != null) {
      Flurry.trackMessageView();
      final AccessibilityAction action = new AccessibilityAction() {
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
          if (headerInfo != null) {
            // Throws AccessibilityException when the folder is not accessible, which the accessor
            // turns into the denied callback.
            dataManager.checkFolderAccessOrThrow(headerInfo.getFolderId());
          }
        }
      };

      accessor.access(action, new AccessCallBack() {

        @Override
        public boolean onCancelled() {
          return false;
        }

        @Override
        public void onAccessed() {
          loadBodyHtml();
        }

        @Override
        public void onAccessDenied() {
          webView.clearView();
        }
      });
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        webView.onResume();
      }
    }
    super.onResume();

  }

  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onDestroyView() {
    // Dismisses any dialog first so it does not outlive the view, then undoes what onViewCreated
    // set up.
    dismissProgress();

    unbindMailBox();
    dataManager.unregisterObserver(mailObserver);
    if (webView != null) {

      // The web view is detached from its parent before destroy; afterwards webView is null, so
      // setBodyDrawing turns into a no-op.
      if (webView.getParent() instanceof ViewGroup) {
        ((ViewGroup)webView.getParent()).removeView(webView);
      }
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }

    super.onDestroyView();
  }

  @Override
  protected void onMailBoxDisconnecting() {
    super.onMailBoxDisconnecting();
    // Undoes the listener registrations made in onMailBoxConnected.
    getMailBoxManager().removeFolderListener(this);
    getMailBoxManager().removeMessageContentListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  private void showContent(final MailMessageContent content) {
    // The content is stored before the view check, so if the view is not yet created, onResume can
    // still load the body later.
    this.messageContent = content;

    if (subjectView == null) {
      return;
    }
    if (messageContent.getSubject() == null) {

    }
    // Passes true because real content has a To list, so an empty one shows the placeholder label.
    bindHeader(wrapContent(messageContent), true);
    loadBodyHtml();
    bindAttachments();
    // An unread message is marked read locally at once, then FLAG_READ is sent; the read icon
    // below reflects the local change.
    if (headerInfo.isUnread()) {
      headerInfo.setUnread(false);
      final AccessibilityAction action = new AccessibilityAction() {
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
          // Uses the mail message id carried by the content, not messageId.
          dataManager.markMail(holder, MarkMessageCommand.FLAG_READ, content.getMailMessageId());
        }
      };
      accessor.access(action, new AccessCallBack() {
        @Override
        public boolean onCancelled() {
          return false;
        }

        @Override
        public void onAccessed() {
          // When access becomes available, the same action runs again through the accessor with
          // this same callback. Every accessor call below follows this pattern; only the cancel
          // and denied handling differ.
          accessor.access(action, this);
        }

        @Override
        public void onAccessDenied() {
        }
      });
    }
    updateReadIcon();
  }

  private void loadBodyHtml() {
    // Must come first: it enables JavaScript and registers the MailApp bridge that the page script
    // below calls.
    configureWebSettings();
    // Removes the inline horizontal-scroll style from the body HTML before it is embedded.
    String html = messageContent.getBodyHTML().replace("style=\"overflow-x:auto;\"", "");
    // Overrides the automatic image loading set in configureWebView, so remote images are not
    // fetched when the body is shown.
    webView.getSettings().setLoadsImagesAutomatically(false);
    // The body is wrapped in a fixed page with a 320-pixel viewport. On load, the script clears
    // the viewport id and passes the root's scroll width (or device-width when it is 0) to
    // MailApp.refresh. The base URL uses the same host that MailWebViewClient matches against.
    webView.loadDataWithBaseURL("http://" + getString(R.string.webview_base_host),
        "<!DOCTYPE html><html id='root'><head><style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style><meta charset='utf-8' /><meta id='viewport' name='viewport' content='width=320, initial-scale=1.0, maximum-scale=5.0' /><script type=\"application/javascript\" >" +
        "window.addEventListener('load', function(){" +
        "$v = document.getElementById('viewport');" +
        "if( $v ){" +
        "$r = document.getElementById('root');" +
        "$v.id = '';" +
        "MailApp.refresh($r.scrollWidth == 0 ? 'device-width' : $r.scrollWidth);" +
        "}}" +
        ");</script></head><body style='margin: 0px 0px 0px 0px; -khtml-nbsp-mode:space; " +
        "-khtml-line-break:after-white-space; -webkit-text-size-adjust: none; word-wrap: break-word;' >PLACE FOR MESSAGE BODY</body></html>"
            .replace("PLACE FOR MESSAGE BODY", html), "text/html", "utf-8", null);
    // Below Honeycomb, a long press dispatches the synthetic key event and vibrates; returning
    // false lets the web view handle the press as well.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      webView.setLongClickable(true);
      webView.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          pressKeyAndVibrate(webView);
          return false;
        }
      });
    }
  }

  @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
  private void configureWebSettings() {
    // configureWebView runs first because it disables JavaScript and sets the zoom controls, both
    // of which are changed on the lines that follow.
    configureWebView(webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(webViewClient);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // The name MailApp must match the object the page script calls in loadBodyHtml.
    webView.addJavascriptInterface(new JavaScriptBridgeInterface(this), "MailApp");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.getSettings().setDisplayZoomControls(false);
    }
  }

  // Checks webView because it becomes null after onDestroyView; the header itself stays drawn.
  private void setBodyDrawing(boolean drawBody) {
    if (webView != null) {
      titleBarView.setNeedDrawBody(drawBody);
    }
  }

  private HeaderInfo<MailMessageContent> wrapContent(MailMessageContent content) {
    return new ContentHeaderInfo(content);
  }

  void setFlaggedIcon(boolean isFlagged) {
    flaggedIcon.setImageResource(isFlagged ? R.drawable.ic_read_screen_flag : R.drawable.ic_read_screen_unflag);
  }

  // Handles every link tap in the body by launching an activity instead of navigating inside the
  // web view.
  private class MailWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad) {
      final String baseHost = getString(R.string.webview_base_host);
      try {       
        // Matches compose links on the base host and captures everything after the encoded mailto
        // prefix. For example, a link ending in mailto%3aname@host captures name@host, which is
        // passed as the recipient as it stands.
        Pattern p = Pattern.compile("http://"+ baseHost + "/cgi-bin/sentmsg\\?mailto=mailto%3a(.*?)$");
        Matcher m = p.matcher(urlToLoad);
        if (m.matches()) {
          String address = m.group(1);
          Intent intent = new Intent(getString(R.string.action_filled)).addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("extra_new_mail_params", new NewMailParameters.MailParametersBuilder().setRecipients(new String[]{address}).build());
          MailViewFragment.this.startActivity(intent);
        } else {
        // A checked redirect link on the base host, over http or https, is unwrapped to its url
        // query parameter. If that parameter is absent, the original URL is opened.
        if (urlToLoad.startsWith("http://" + baseHost + "/cgi-bin/link?check=1") || urlToLoad.startsWith("https://" + baseHost + "/cgi-bin/link?check=1")) {
          Uri parse = Uri.parse(urlToLoad);
          final String realUrl = parse.getQueryParameter("url");
          if (realUrl != null) {
            urlToLoad = realUrl;
          }
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
        MailViewFragment.this.startActivity(intent);
        }
      } catch (Exception e) {
      }
      // Always returns true, so the web view never loads a tapped URL itself; any exception while
      // launching, such as a missing handler, is silently dropped.
      return true;
    }
  }

  int getPaddingPx() {
    return paddingPx;
  }

  private void setupBottomBar() {
    bottomBar.addButton(R.drawable.ic_bottom_bar_reply, new ReplyClickListener());
    bottomBar.addButton(R.drawable.ic_bottom_bar_move, new MoveToFolderClickListener());
    // Sent and Drafts get no spam button. The Spam folder gets the not-spam button, and every
    // other folder gets the spam button. Reply, move and delete are always present.
    long folderId = headerInfo.getFolderId();
    if ((folderId != MailBoxFolder.FOLDER_ID_SENT) && 
        (folderId != MailBoxFolder.FOLDER_ID_DRAFTS)) {
        
      if (folderId != MailBoxFolder.FOLDER_ID_SPAM) {
        bottomBar.addButton(R.drawable.bottom_button_spam, new SpamClickListener());
      } else {
        bottomBar.addButton(R.drawable.bottom_button_spam_no, new NoSpamClickListener());
      }
    }
    
    bottomBar.addButton(R.drawable.ic_bottom_bar_delete, new TrashClickListener());
    bottomBar.setEnabled(true);
  }

  private void bindHeader(HeaderInfo<?> info, boolean singleAddressAllowed) {
    // info.getSubject() must not be null, since its length is read; an empty subject shows the
    // placeholder text.
    subjectView.setText(info.getSubject().length() > 0 ? info.getSubject() : getString(R.string.mailbox_mailmessage_empty_subject));
    setFlaggedIcon(info.isFlagged());
    dateView.setText(info.getDateText(getActivity().getApplicationContext()));
    // From is always filled; To and Cc follow their own empty-list rules below.
    fillFromBlock(info.getFromAddress());
    setupShowHiddenButton();
    fillToBlock(info.getToAddresses(), singleAddressAllowed);
    fillCcBlock(info.getCcAddresses());
  }

  private void fillFromBlock(String fromAddress) {
    fromBlock.removeAllViews();

    // Every parsed address becomes a bubble, even one without an email. When nothing is parsed, a
    // from-is-empty label is shown instead.
    Address[] fromAddresses = AddressParser.parse(fromAddress);
    if (fromAddresses.length > 0) {
      for (Address address : fromAddresses) {
        View recipientView = createRecipientView(address);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fromBlock.addView(recipientView, params);
      }
    } else {
      View emptyView = createLabelView(R.string.from_is_empty);
      LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      fromBlock.addView(emptyView, params);
    }
  }
  
  private void fillToBlock(String to, boolean singleAddressAllowed) {
    toBlock.removeAllViews();

    View label = getLayoutInflater().inflate(R.layout.mailview_header_to_label);
    TextView labelText = (TextView)label.findViewById(R.id.label);
    labelText.setText(R.string.mailbox_to);
    // The To label is added as a header view before any bubble, so it stays first.
    toBlock.addHeaderView(label, new View(getActivity()));

    Address[] addresses = AddressParser.parse(to);
    if (addresses.length > 0) {
      for (Address address : addresses) {
        // Addresses with no email are skipped. If all are skipped, the block shows only its label,
        // because the empty placeholder is used only when parsing yields nothing.
        if (address.getEmail() == null) {
          continue;
        }
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        toBlock.addView(createRecipientView(address), params);
      }
    } else if (singleAddressAllowed) {
      View toIsEmptyBubble = createLabelView(R.string.to_is_empty);

      LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      toBlock.addView(toIsEmptyBubble, params);
    }
  }

  private View createLabelView(int labelResId) {
    View label = getLayoutInflater().inflate(R.layout.mailview_header_to_label);
    TextView labelText = (TextView)label.findViewById(R.id.label);
    labelText.setText(labelResId);
    return label;
  }

  private void fillCcBlock(String cc) {
    ccBlock.removeAllViews();
    View label = getLayoutInflater().inflate(R.layout.mailview_header_to_label);
    TextView labelText = (TextView)label.findViewById(R.id.label);
    labelText.setText(R.string.mailbox_cc);
    ccBlock.addHeaderView(label, new View(getActivity()));
    // Cc null or empty hides the whole block; the message and push headers return null, so their
    // Cc stays hidden.
    if ((cc == null) || (cc.length() < 1)) {
      ccBlock.setVisibility(View.GONE);
      return;
    } else {
      ccBlock.setVisibility(View.VISIBLE);
    }
    Address[] addresses = AddressParser.parse(cc);
    for (Address address : addresses) {
      if (address.getEmail() == null) {
        continue;
      }
      LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      ccBlock.addView(createRecipientView(address), params);
    }
  }

  private void setupShowHiddenButton() {
    if (showHiddenLayout != null) {
      showHiddenLayout.setVisibility(View.VISIBLE);
      // A new listener replaces the old one on each bind; toggling flips the hidden block and sets
      // the button label to the opposite action.
      showHiddenButton.setOnClickListener(new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
          // The web view is invalidated because the embedded header changes height when the hidden
          // block is shown or hidden.
          webView.invalidate();
          boolean isHidden = hiddenBlock.getVisibility() == View.GONE;
          hiddenBlock.setVisibility(isHidden ? View.VISIBLE : View.GONE);
          showHiddenButton.setText(isHidden ? R.string.mailbox_hide : R.string.mailbox_show);
        }
      });
    }
  }

  // Chooses a noun form from the last digit of the count. Counts 2–4 and 22 use mapp_file2, 1 and
  // 21 use mapp_file1, and 11, 5 and 0 use mapp_file5. For example, size 3 gives "3 " followed by
  // the mapp_file2 string.
  public static String attachCountText(Context context, Collection<AttachInfo> attachments) {
    int stringId = R.string.mapp_file5;
    final int size = attachments.size();
    if (size % 10 > 1 && size % 10 < 5) {
      stringId = R.string.mapp_file2;
    } else if (size % 10 == 1 && size != 11) {
      stringId = R.string.mapp_file1;
    }
    return size + " " + context.getString(stringId);
  }

  // Sums the byte sizes of all attachments and formats the total once; an empty collection gives
  // the formatted size of 0.
  public static String attachSizeText(Context context, Collection<AttachInfo> attachments) {
    long size = 0;
    for (AttachInfo attach : attachments) {
      size += attach.getSizeInBytes();
    }
    return Attach.formatSize(size, context);
  }

  private void bindAttachments() {
    // Also records the sender address, which the attachment cache paths and loadAttach need later.
    attachCount = messageContent.getAttachCount();
    attachments = messageContent.getAttachList();
    fromAddress = messageContent.getFrom();

    // The gallery is shown only when the count is positive and a list exists; otherwise it is
    // hidden, and hideLoading keeps the counter view hidden when the count is zero.
    if ((attachCount > 0) && (attachments != null)) {
      attachmentsGallery.setVisibility(View.VISIBLE);

      final List<Attach> list = new ArrayList<Attach>();
      list.addAll(attachments);

      attachAdapter = new ListItemAdapter<Attach>(getActivity(), list);
      attachmentsGallery.setAdapter(attachAdapter);
      attachmentsGallery.setOnItemClickListener(attachClickListener);

      // The same attachments are copied into AttachInfo form for the count and size labels.
      ArrayList<AttachInfo> attachInfos = new ArrayList<AttachInfo>(attachments);
      attachCountLabel.setText(attachCountText(getActivity(), attachInfos));
      attachSizeLabel.setText(attachSizeText(getActivity(), attachInfos));
    } else {
      attachmentsGallery.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onMailBoxConnected() {
    super.onMailBoxConnected();
    // The profile is needed by the attachment cache lookups and by the load query.
    mailboxProfile = dataManager.getMailboxContext().getProfile();
    updateTitle();
    getMailBoxManager().addFolderListener(this);
    getMailBoxManager().addMessageContentListener(this);
    // Runs last, after the content listener is registered, so the loaded content reaches
    // onMessageContent.
    loadMessage();
  }

  private void showLoading() {
    // Hides the attachment counter and the body and scrolls to the top, so the previous message
    // does not show while the next one loads.
    attachCounterView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    setBodyDrawing(false);
    webView.clearView();
    webView.scrollTo(0, 0);
    webView.invalidate();
  }

  void hideLoading() {
    progressBar.setVisibility(View.GONE);
    // Shows the attachment counter only when the current message has attachments, then lets the
    // body draw again.
    if (attachCount > 0) {
      attachCounterView.setVisibility(View.VISIBLE);
    } else {
      attachCounterView.setVisibility(View.GONE);
    }
    setBodyDrawing(true);
    webView.invalidate();
  }

  // Requests the content for messageId; the result arrives through onMessageContent. If access is
  // cancelled, the host activity finishes, because there is nothing to show.
  private void loadMessage() {

    final AccessibilityAction action = new AccessibilityAction() {
      @Override
      public void access(AccessCallBackHolder holder) throws AccessibilityException {
        dataManager.getMailMessage(holder, messageId, true, null);
        showLoading();
      }
    };

    accessor.access(action, new AccessCallBack() {

      @Override
      public boolean onCancelled() {
        getActivity().finish();
        return true;
      }

      @Override
      public void onAccessed() {
        accessor.access(action, this);
      }

      @Override
      public void onAccessDenied() {
      }
    });
  }

  // Loads nextHeaderInfo, the next higher id, which the up button triggers. The action returns
  // quietly when there is no neighbour.
  private void openNextMessage() {
    final AccessibilityAction action = new AccessibilityAction() {
      @Override
      public void access(AccessCallBackHolder holder) throws AccessibilityException {
        if (nextHeaderInfo == null || nextHeaderInfo.getId() == null) {
          return;
        }
        // messageId and the header change before the request, so flag, trash and download actions
        // target the new message while it loads.
        messageId = nextHeaderInfo.getId();
        showLoading();
        dataManager.getMailMessage(holder, nextHeaderInfo.getId(), true, null);
        setHeaderInfo(nextHeaderInfo);
      }
    };

    accessor.access(action, new AccessCallBack() {        
      @Override
      public boolean onCancelled() {
        // A cancelled access only removes the loading state, leaving the current message shown.
        hideLoading();
        return true;
      }

      @Override
      public void onAccessed() {
        accessor.access(action, this);
      }

      @Override
      public void onAccessDenied() {
      }
    });
  }

  private void openPreviousMessage() {
    final AccessibilityAction action = new AccessibilityAction() {
      @Override
      public void access(AccessCallBackHolder holder) throws AccessibilityException {
        if (prevHeaderInfo == null || prevHeaderInfo.getId() == null) {
          return;
        }
        messageId = prevHeaderInfo.getId();
        showLoading();
        dataManager.getMailMessage(holder, prevHeaderInfo.getId(), true, null);
        setHeaderInfo(prevHeaderInfo);
      }
    };

    accessor.access(action, new AccessCallBack() {        
      @Override
      public boolean onCancelled() {
        hideLoading();
        return true;
      }

      @Override
      public void onAccessed() {
        accessor.access(action, this);
      }

      @Override
      public void onAccessDenied() {
      }
    });
  }

  // Looks up the row matching messageId for the current account; the load token sends the result
  // to MessageQueryHandler, which then starts the neighbour queries.
  private void queryCurrentMessage() {
    try {
      Dao<MailMessage, Integer> mailEntryDao = MailContentProvider.getMailsDao(getActivity());
      QueryBuilder<MailMessage, Integer> QueryBuilder = mailEntryDao.queryBuilder();
      QueryBuilder.where()
      .eq("_id", messageId).
      and().
      eq("account", dataManager.getMailboxContext().getProfile().getLogin());
      queryHandler.startQuery(mailEntryDao, QueryBuilder, loadQueryToken, null);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private void queryPreviousMessages(String theme) {
    if (getActivity() != null) {
      try {
        Dao<MailMessage, Integer> mailEntryDao = MailContentProvider.getMailsDao(getActivity());
        QueryBuilder<MailMessage, Integer> QueryBuilder = mailEntryDao.queryBuilder();
        // Selects rows with id at or below currentMessage in the context's current folder and
        // account, ordered by descending id. The argument is not used; currentMessage must already
        // be set.
        QueryBuilder.orderBy("_id", false)
        .where()
        .le("_id", currentMessage.getId())
        .and()
        .eq("mFolder", dataManager.getMailboxContext().getFolderId())
        .and()
        .eq("account", dataManager.getMailboxContext().getProfile().getLogin());
        queryHandler.startQuery(mailEntryDao, QueryBuilder, prevQueryToken, null);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  private void queryNextMessages(String theme) {
    if (getActivity() != null) {
      try {
        Dao<MailMessage, Integer> mailEntryDao = MailContentProvider.getMailsDao(getActivity());
        QueryBuilder<MailMessage, Integer> QueryBuilder = mailEntryDao.queryBuilder();
        // Same filter as the previous query but with ids at or above the current one, still
        // ordered by descending id, so the nearest higher id is the last row.
        QueryBuilder.orderBy("_id", false)
        .where()
        .ge("_id", currentMessage.getId())
        .and()
        .eq("mFolder", dataManager.getMailboxContext().getFolderId())
        .and()
        .eq("account", dataManager.getMailboxContext().getProfile().getLogin());
        queryHandler.startQuery(mailEntryDao, QueryBuilder, nextQueryToken, null);
      } catch (SQLException e) {
      }
    }
  }

  @Override
  public void onMessagesLoaded(List<MailMessage> messages) {
  }

  @Override
  public void onMessageContent(MailMessageContent content) {
    Flurry.trackMessageView();
    showContent(content);
    queryCurrentMessage();
  }

  // Sets the subject itself and then calls bindHeader, which sets the subject again together with
  // date, addresses and icons.
  private void setHeaderInfo(HeaderInfo<?> header) {
    this.headerInfo = header;
    String themeText = header.getSubject();
    subjectView.setText(themeText.length() > 0 ? themeText : getString(R.string.mailbox_mailmessage_empty_subject));
    updateTitle();
    bindHeader(header, false);
  }

  public void setFinishPending(boolean finishPending) {
    this.finishPending = finishPending;
  }

  // With no previous message the activity finishes; otherwise the previous one is opened in place.
  // It is used after the current message has been moved away.
  private void finishOrOpenPrevious() {
    finishPending = true;
    if (prevHeaderInfo == null) {
      getActivity().finish();
    } else {
      dismissProgress();
      openPreviousMessage();
    }
  }

  @Override
  public void onUpdate() {
  }
  @Override
  public void onReset() {
  }

  @Override
  public void onRefresh() {
  }

  @Override
  public void onSyncDone() {
  }

  @Override
  public void onStringResult(int id, String status, String response) {
  }

  @Override
  public void onJsonResult(int id, JSONObject json) {
    // Only the response to requestId is handled. Each key maps to an array whose element 0 is the
    // flag state and element 1 the read state, with "1" meaning set.
    if (requestId == id) {
      if (progressDialog != null) {
        dismissProgress();
      }
      Iterator<String> idIterator = json.keys();
      while (idIterator.hasNext()) {
        String aId = idIterator.next();
        try {
          final JSONArray flags = json.getJSONArray(aId);
          if (flags != null) {
            String flag = flags.getString(0);
            String read = flags.getString(1);
            if (flag != null && flag.length() > 0) {
              // Only the flag state is applied to headerInfo; the icon is not refreshed here.
              boolean isFlaged = flag.equals("1");
              headerInfo.setFlagged(isFlaged);
            }
            if (read != null && read.length() > 0) {
              boolean isRead = read.equals("1");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void onContactsLoaded(int id, Vector<Contact> contacts) {
  }

  @Override
  public void onContactsUpdated(Vector<Contact> contacts) {
  }

  // Shows a no-connection or a failed-operation toast, restores the UI and reloads the current
  // row; returning true reports the error as handled.
  @Override
  public boolean onErrorHandled(int requestId, Exception ex) {
    if (!ConnectivityUtils.isNetworkAvailable(getActivity())) {
      Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
    }
    hideLoading();
    dismissProgress();
    queryCurrentMessage();    
    return true;
  }

  @Override
  public void onSearchResult(int id, MailboxProfile account, Vector<MailMessage> messages, int added, int total,
      MailboxSearch search, int matchMask) {
  }

  // Flag changes are only sent when a network is available; otherwise a restore-connection toast
  // is shown and nothing changes.
  private final OnClickListener flaggedClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      if (getActivity() != null) {
        if (ConnectivityUtils.isNetworkAvailable(getActivity())) {
          toggleFlagged();
        } else {
          Toast.makeText(getActivity(), R.string.mapp_restore_inet, 1000).show();
        }
      }
    }
  };
  
  // Up opens the next message, the higher id, and down opens the previous one; updateActionButtons
  // hides each when its neighbour is missing.
  private final ActionBarItem upButtonItem = new ActionBarItem(R.drawable.top_bar_up_btn) {
    @Override
    protected void onAction() {
      openNextMessage();
    }
  };

  private final ActionBarItem downButtonItem = new ActionBarItem(R.drawable.top_bar_down_btn) {
    @Override
    protected void onAction() {
      openPreviousMessage();
    }
  };

  private final ActionBarItem backButtonItem = new ActionBarItem(R.drawable.ic_top_bar_back) {
    @Override
    protected void onAction() {
      getActivity().onBackPressed();
    }
  };

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
  }

  // Opens the attachment straight from the cache when it is already there, returning true; false
  // tells the caller to download it first.
  private boolean tryOpenAttach(String account, Attach attachData) {
    if (isAttachCached(attachData)) {
      // The cache path is built from the login, the sender address and the attachment's content
      // id, with the display name as file name.
      File file = new File(AttachFiles.ensureAttachmentDir(getActivity().getApplicationContext(), mailboxProfile.getLogin(), fromAddress,
          attachData.getMessageContentId()), attachData.getDisplayName());
      if (file != null) {
        Flurry.trackAttachOpen(attachData.getContentType());
        openFile(file);
        return true;
      }
    }
    return false;
  }

  private boolean isAttachCached(Attach attach) {
    return AttachFiles.isAttachmentCached(getActivity().getApplicationContext(), mailboxProfile.getLogin(), fromAddress, attach);
  }

  private String getDownloadDirectory() {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
  }

  // The open dialog is offered only when cache storage is available and the attachment is smaller
  // than the free bytes; otherwise the SD-card-not-ready dialog appears.
  protected void openAttach(final Attach attach) {
    selectedAttach = attach;
    boolean inlineAttach = isInlineAttach(attach, getActivity());
    if (inlineAttach) {
      showOpenAttachDialog(attach);
    } else {
      showSdCardNotReadyDialog();
    }
  }

  private void showOpenAttachDialog(Attach attach) {
    DialogFragment openAttachDialog = OpenAttachDialog.newInstance(attach);
    openAttachDialog.setTargetFragment(MailViewFragment.this, requestOpenAttach);
    openAttachDialog.showAllowingStateLoss(getFragmentManager(), "OpenAttachDialog");
  }

  private Dialog showSdCardNotReadyDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
    builder.setTitle(R.string.app_name);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    Dialog dialog = builder.create();
    dialog.show();
    return dialog;
  }

  // Joins three text parts with the quoted display name and the formatted size into one
  // confirmation text.
  private StringBuffer buildDownloadConfirmText(Attach attach) {
    return new StringBuffer(getString(R.string.mailbox_mailcontent_attach_download_confirm_part_1))
    .append(" \"").append(attach.getDisplayName()).append("\" ").append(
        getString(R.string.mailbox_mailcontent_attach_download_confirm_part_2)).append("\n\n").append(
            getString(R.string.mailbox_mailcontent_attach_download_confirm_part_3)).append(" ").append(
                attach.getFormattedSize(getActivity()));
  }

  // Request codes given to target-fragment dialogs and to the folder picker; onActivityResult uses
  // them to tell which result has arrived.
  private static final int requestFolderForSave = 102;
  private static final int requestMoveTrash = 103;
  private static final int requestMarkSpam = 104;
  private static final int requestMarkNoSpam = 105;
  private static final int requestFolderSelection = 106;
  private static final int requestOpenAttach = 107;
  private static final int requestReplyAction = 108;
  private static final int requestMoveFromTrash = 109;
  // Bundle key for selectedAttach in onSaveInstanceState and onCreate.
  private static final String selectedAttachKey = "selected_attach";

  private Attach selectedAttach = null;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK results act, except a cancelled reply dialog, which records an analytics
    // event.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == requestFolderForSave) {
        String folder = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
        downloadAttach(selectedAttach, folder, false);
      } else if (trackFlurryRequest(requestCode) || requestCode == requestFolderSelection) {
        finishOrOpenPrevious();
      } else if (requestCode == requestOpenAttach) {
        handleAttachAction((OpenAttachDialog.AttachActions)data.getSerializableExtra("extra_item_click_action"));
      } else if (requestCode == requestReplyAction) {
        handleReplyAction((ActionItem)data.getSerializableExtra("extra_item_click_action"));
      }
      if (requestCode == requestFolderSelection) {
        // The target folder id defaults to 0 when the extra is missing.
        Flurry.trackFolderMove(headerInfo.getFolderId(), data.getLongExtra(FolderSelectionDialog.EXTRA_FOLDER_ID, 0));
      }
    } else if (resultCode == Activity.RESULT_CANCELED && requestCode == requestReplyAction) {
      Flurry.trackMessageView();
    }
  }

  // Logs the matching analytics event and returns true only for the spam, not-spam,
  // move-from-trash and move-to-trash request codes.
  private static boolean trackFlurryRequest(int requestCode) {
    boolean trckd = true;
    if (requestCode == requestMarkNoSpam) {
      Flurry.trackMarkNoSpam();
    } else if (requestCode == requestMarkSpam) {
      Flurry.trackMarkSpam();
    } else if (requestCode == requestMoveFromTrash) {
      Flurry.trackMoveFromTrash();
    } else if (requestCode == requestMoveTrash) {
      Flurry.trackMoveToTrash();
    } else {
      trckd = false;
    }
    return trckd;
  }

  // Acts on the attachment saved in selectedAttach: save to the download directory, pick a folder
  // first, or open it (from the cache, or after downloading).
  private void handleAttachAction(OpenAttachDialog.AttachActions action) {
    Attach attach = selectedAttach;
    switch (action) {
    case SAVE_ATTACH:
      downloadAttach(attach, getDownloadDirectory(), false);
      break;
    case SAVE_AS_ATTACH:
      Intent intent = new Intent(MailViewFragment.this.getActivity(), FileBrowserActivity.class);
      intent.putExtra("extra_only_folder", true);
      // The chosen folder comes back as requestFolderForSave and is then downloaded into in
      // onActivityResult.
      startActivityForResult(intent, requestFolderForSave);
      break;
    case OPEN_ATTACH:
      if (!tryOpenAttach(mailboxProfile.getLogin(), attach)) {
        downloadAttach(attach, getDownloadDirectory(), true);
      }
      break;
    }
  }

  // Does nothing until a mailbox manager exists and the attachment list has been loaded. A new
  // FragmentHandler receives progress messages, and DownloadCallback receives completion.
  private void downloadAttach(final Attach attach, final String downloadDir, final boolean openAfter) {
    if (getMailBoxManager() != null && attach != null) {
      if (attachments != null) {
        Flurry.trackAttachDownload(attach.getContentType());
        fragmentHandler = new FragmentHandler(this);
        final AccessibilityAction action = new AccessibilityAction() {
          @Override
          public void access(AccessCallBackHolder holder) throws AccessibilityException {
            Context context = getActivity();
            if (context != null) {
              DataManager dataManager = ((MailApplication)context.getApplicationContext()).getDataManager();
              DownloadCallback callback = new DownloadCallback(openAfter);
              // The command is kept so the progress dialog's cancel can stop this download.
              AttachmentSendCommand command = dataManager.loadAttach(holder, fragmentHandler, attach, fromAddress, messageId, downloadDir,
                  callback);
              long attachSize = getAttachSize(attach);
              showDownloadProgress(attachSize, command);
            }
          }
        };
        accessor.access(action, new AccessCallBack() {
          @Override
          public boolean onCancelled() {
            return false;
          }

          @Override
          public void onAccessed() {
            accessor.access(action, this);
          }

          @Override
          public void onAccessDenied() {
          }
        });
      }
    }
  }

  // A known size shows a horizontal percentage dialog whose cancel stops this command. A size of 0
  // shows an indeterminate spinner whose cancel cancels every pending command.
  private void showDownloadProgress(long attachSize, final AttachmentSendCommand command) {
    if (attachSize != 0) {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setTitle(getResources().getText(R.string.loading_progress));
      dialog.setMessage("");
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
          command.cancel();
        }
      });
      progressDialog = dialog;
      progressDialog.show();
    } else {
      progressDialog = ProgressDialog.show(getActivity(), null, getResources().getText(R.string.loading_progress), attachSize == 0, true);
      progressDialog.setOnCancelListener(progressCancelListener);
    }
  }

  // Any exception while reading the size yields 0, which selects the indeterminate progress
  // dialog.
  private long getAttachSize(Attach attach) {
    long attachSize = 0;
    try {
      attachSize = attach.getSizeInBytes();
    } catch (Exception e) {
    }
    return attachSize;
  }

  // True when cache storage is available and the attachment is smaller than the free space
  // reported for it.
  private static boolean isInlineAttach(Attach attach, Context context) {
    return AttachFiles.isCacheStorageAvailable(context) && attach.getSizeInBytes() < AttachFiles.getAvailableBytes(context);
  }

  // Cancels all registered commands, not only the download, and only when a mailbox manager
  // exists.
  private final DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface di) {
      if (getMailBoxManager() != null) {
        CommandCallbacks.getInstance().cancelAll();
      }
    }
  };

  // Handles the end of a download: it dismisses progress, then either opens or announces the saved
  // file, or shows an error with the request status.
  private class DownloadCallback implements CommandCallbacks.CommandCompleteListener {

    private boolean openAfterDownload;

    private DownloadCallback(boolean openAfterDownload) {
      this.openAfterDownload = openAfterDownload;
    }

    @Override
    public void onCommandComplete(Command command) {
      dismissProgress();
      AttachmentSendCommand loadAttach = (AttachmentSendCommand)command;
      AttachRequestCommand requestCommand = loadAttach.getCommand();
      final File tempFile = requestCommand.getTempFile();
      // Success requires both an existing temp file and an OK status; anything else is reported as
      // an error.
      if (tempFile != null && tempFile.exists() && requestCommand.getStatus() == ServerRequest.Status.OK) {
        showSavedOrOpen(requestCommand.getTargetDir(), tempFile);
      } else {
        if (getActivity() != null) {
          showDownloadError(String.valueOf(requestCommand.getStatus()));
        }
      }
    }

    private void showSavedOrOpen(String folder, File file) {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        if (openAfterDownload) {
          // The flag is cleared so a later completion on this callback saves instead of opening
          // again.
          openAfterDownload = false;
          openFile(file);
        } else {
          if (activity != null) {
            String text = getString(R.string.file_saved_in_folder, folder);
            Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    private void showDownloadError(String errorText) {
      if (getActivity() != null) {
        if (!ConnectivityUtils.isNetworkAvailable(getActivity())) {
          Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
          String message = getString(R.string.error_file_loading, errorText);
          Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  // Updates at most every 500 ms. For example, 256000 of 1024000 bytes shows both formatted sizes
  // and sets progress to 25. A total of 0 skips the update entirely.
  public void onDownloadProgress(Attach attach, long progress, long total) {
    if (progressDialog != null && total != 0) {
      final long now = System.currentTimeMillis();
      if (now - lastProgressUpdate >= 500) {
        lastProgressUpdate = now;
        String message = AlertDialogs.formatFileSize(getActivity(), progress) + " / " + AlertDialogs.formatFileSize(getActivity(), total);
        progressDialog.setMessage(message);
        if (total > 0) {
          int percent = (int)(progress * 100 / total);
          progressDialog.setProgress(percent);
        }
      }
    }
  }

  private long lastProgressUpdate = 0;

  // A missing file shows a toast and stops. Otherwise the file is viewed with the MIME type
  // FileUtils derives, and a missing viewer app shows a toast; the analytics event is logged
  // either way.
  private void openFile(File tempFile) {
    if (!tempFile.exists()) {
      Toast.makeText(getActivity(), R.string.file_dose_not_exists, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(FileUtils.getUri(tempFile), FileUtils.getMimeType(tempFile, false, null));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getActivity(), R.string.application_unavailable_to_open_this_file, Toast.LENGTH_SHORT).show();
    }
    Flurry.trackFileOpened();
  }

  // The local state and the icon flip first, then the action sends the matching flag. For example,
  // an unflagged message becomes flagged and FLAG_FLAGGED is sent for messageId.
  public void toggleFlagged() {
    headerInfo.setFlagged(!headerInfo.isFlagged());
    setFlaggedIcon(headerInfo.isFlagged());
    final AccessibilityAction action = new AccessibilityAction() {
      @Override
      public void access(AccessCallBackHolder holder) throws AccessibilityException {
        if (headerInfo.isFlagged()) {
          Flurry.trackUnflag();
          dataManager.markMail(holder, MarkMessageCommand.FLAG_FLAGGED, messageId);
        } else {
          Flurry.trackFlag();
          dataManager.markMail(holder, MarkMessageCommand.FLAG_UNFLAGGED, messageId);
        }
      }
    };
    accessor.access(action, new AccessCallBack() {
      @Override
      public boolean onCancelled() {
        return false;
      }

      @Override
      public void onAccessed() {
        accessor.access(action, this);
      }

      @Override
      public void onAccessDenied() {
      }
    });
  }

  // Maps the tapped position to the adapter's attachment and starts the open flow.
  private final OnItemClickListener attachClickListener = new OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      final Attach attach = attachAdapter.getItemAt(position);
      openAttach(attach);
    }
  };

  private final class TrashClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      showTrashDialog();
    }
  }

  private final class SpamClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      showMarkSpamDialog();
    }
  }

  private final class NoSpamClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      showMarkNoSpamDialog();
    }
  }

  private final class MoveToFolderClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      // The dialog receives the current folder id and this message's id; its result arrives as
      // requestFolderSelection.
      DialogFragment folderDialog = FolderSelectionDialog.newInstance(R.string.mailbox_mailmessage_action_move_to_folder, headerInfo.getFolderId(),
          new String[] { messageId });
      folderDialog.setTargetFragment(MailViewFragment.this, requestFolderSelection);
      folderDialog.showAllowingStateLoss(getFragmentManager(), "FOLDER_SELECTION_DIALOG");
    }
  }

  // Flips the unread state and the icon at once, then sends FLAG_UNREAD or FLAG_READ for the
  // header's id, matching the new state.
  private final class ReadToggleClickListener implements OnClickListener {

    @Override
    public void onClick(View v) {
      Flurry.trackReadToggle();
      headerInfo.setUnread(!headerInfo.isUnread());
      updateReadIcon();
      final AccessibilityAction action = new AccessibilityAction() {
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
          if (headerInfo.isUnread()) {
            com.flurry.android.FlurryAgent.logEvent("Message_Action_Uread");
            dataManager.markMail(holder, MarkMessageCommand.FLAG_UNREAD, headerInfo.getId());
          } else {
            com.flurry.android.FlurryAgent.logEvent("Message_Action_Read");
            dataManager.markMail(holder, MarkMessageCommand.FLAG_READ, headerInfo.getId());
          }
        }
      };
      accessor.access(action, new AccessCallBack() {

        @Override
        public boolean onCancelled() {
          return false;
        }

        @Override
        public void onAccessed() {
          accessor.access(action, this);
        }

        @Override
        public void onAccessDenied() {
        }
      });
    }
  }

  // Listens to the mail-message resource of the data manager and refreshes the read icon on every
  // change; invalidation is ignored.
  private final ResourceObserver mailObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {
    @Override
    public void onInvalidated() {
    }

    @Override
    public void onChanged() {
      updateReadIcon();
    }
  };

  // Header built from loaded content. Subject, addresses, date and attachment count come from the
  // content, while flag, unread, folder and account are delegated to the fragment's headerInfo, so
  // the icons keep the state of the original header.
  private class ContentHeaderInfo extends HeaderInfo<MailMessageContent> {

    private static final long serialVersionUid = 9197858362537254539L;

    public ContentHeaderInfo() {
    }

    ContentHeaderInfo(MailMessageContent content) {
      super(content);
    }

    @Override
    public String getId() {
      return getContent().getId();
    }

    @Override
    public String getSubject() {
      return getContent().getSubject();
    }

    @Override
    public String getFromAddress() {
      return getContent().getFromFull();
    }

    @Override
    public String getToAddresses() {
      return getContent().getTo();
    }

    @Override
    public String getCcAddresses() {
      return getContent().getCC();
    }

    @Override
    public String getDateText(Context context) {
      return DateFormatHelper.getInstance().formatDate(getContent().mMillis, context);
    }

    @Override
    public int getAttachCount() {
      return getContent().getAttachCount();
    }

    /**
     * Reads the outer headerInfo field at call time, so it follows whatever header setHeaderInfo
     * installed last.
     */
    @Override
    public boolean isFlagged() {
      return headerInfo.isFlagged();
    }

    @Override
    public boolean isUnread() {
      return headerInfo.isUnread();
    }

    @Override
    public long getFolderId() {
      return headerInfo.getFolderId();
    }

    @Override
    public void setFlagged(boolean isFlagged) {
      headerInfo.setFlagged(isFlagged);
    }

    @Override
    public String getAccountName() {
      return headerInfo.getAccountName();
    }

    @Override
    public void setUnread(boolean theUnread) {
      headerInfo.setUnread(theUnread);
    }
  }

  // Each button is shown only when its neighbour header is not null.
  private void updateActionButtons() {
    if (prevHeaderInfo != null) {
      actionBar.setItemVisible(true, downButtonItem);
    } else {
      actionBar.setItemVisible(false, downButtonItem);
    }
    if (nextHeaderInfo != null) {
      actionBar.setItemVisible(true, upButtonItem);
    } else {
      actionBar.setItemVisible(false, upButtonItem);
    }
  }

  // Hands the name, email and full text of the address to the host activity; a null address is
  // ignored.
  private void openContact(final Address contact) {
    if (contact != null) {
      ContactInfoFragment.ContactInfo contactInfo = new ContactInfoFragment.ContactInfo(contact.getName(), contact.getEmail(), contact.toString());
      contactHost.onContactInfoSelected(contactInfo);
    }
  }

  // Header built from a database row; it supplies no To or Cc addresses and an attachment count of
  // 0. Flag and unread changes are written into the wrapped row.
  public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {

    private static final long serialVersionUid = -8519000546353102257L;

    public MailMessageHeaderInfo() {
    }

    public MailMessageHeaderInfo(MailMessage messageEntry) {
      super(messageEntry);
    }

    @Override
    public String getSubject() {
      return getContent().getSubject();
    }

    @Override
    public String getFromAddress() {
      return getContent().mFromFull;
    }

    /**
     * An empty string gives an empty To block with no placeholder when bound with false, while the
     * null Cc hides the Cc block.
     */
    @Override
    public String getToAddresses() {
      return "";
    }

    @Override
    public String getCcAddresses() {
      return null;
    }

    @Override
    public String getDateText(Context context) {
      return DateFormatHelper.getInstance().formatDate(getContent().getmDate().getTime(), context);
    }

    @Override
    public int getAttachCount() {
      return 0;
    }

    @Override
    public String getId() {
      return getContent().getId();
    }

    @Override
    public long getFolderId() {
      return getContent().getFolder();
    }
    
    @Override
    public boolean isFlagged() {
      return getContent().isFlagged();
    }

    @Override
    public boolean isUnread() {
      return getContent().isNew();
    }

    @Override
    public void setFlagged(boolean isFlagged) {
      getContent().setFlagged(isFlagged);
      
    }

    @Override
    public void setUnread(boolean theUnread) {
      getContent().setIsNew(theUnread);
    }

    @Override
    public String getAccountName() {
      return getContent().getAccountName();
    }
  }

  // Header built from a push notification. Flag and unread state live only in this object,
  // starting unflagged and unread, since the push carries neither.
  public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush> {

    private static final long serialVersionUid = 174174591371936818L;
    
    private boolean flagged = false;
    private boolean unread = true;

    public PushMessageHeaderInfo() {
    }

    public PushMessageHeaderInfo(NewMailPush newMailPush) {
      super(newMailPush);
    }

    @Override
    public String getId() {
      return getContent().messageId;
    }

    @Override
    public String getSubject() {
      return getContent().subject;
    }

    @Override
    public String getFromAddress() {
      return getContent().from;
    }

    @Override
    public String getToAddresses() {
      return "";
    }

    @Override
    public String getCcAddresses() {
      return null;
    }

    @Override
    public String getDateText(Context context) {
      return DateFormatHelper.getInstance().formatDate(getContent().timestamp, context);
    }

    @Override
    public int getAttachCount() {
      return 0;
    }

    @Override
    public boolean isFlagged() {
      return flagged;
    }

    @Override
    public boolean isUnread() {
      return unread;
    }

    @Override
    public long getFolderId() {
      return getContent().folderId;
    }

    @Override
    public void setFlagged(boolean isFlagged) {
      this.flagged = isFlagged;
    }

    @Override
    public String getAccountName() {
      return getContent().login;
    }

    @Override
    public void setUnread(boolean theUnread) {
      this.unread = theUnread;
    }
  }

  // Turns a launching Intent into fragment arguments. The result is null when the intent has no
  // header, and then loadArguments leaves the header unset.
  private static final class HeaderInfoArgs {
    private static Bundle buildArguments(Intent intent) {
      return buildHeaderBundle(intent);
    }

    private static Bundle buildHeaderBundle(Intent intent) {
      HeaderInfo<?> headerData = (HeaderInfo<?>)intent.getSerializableExtra(extraMailHeaderInfo);
      final Bundle output;
      if (headerData != null) {
        output = new Bundle();
        output.putSerializable(extraMailHeaderInfo, headerData);
      } else {
        output = null;
      }
      return output;
    }
  }

  // Serializable header that the fragment reads through accessors only, so a row, a push or loaded
  // content can be shown the same way. The wrapped content is serialized along with it.
  public abstract static class HeaderInfo<T> implements Serializable {

    private static final long serialVersionUid = 1272838909685467912L;
    private T content;

    public HeaderInfo() {
    }

    HeaderInfo(T content) {
      this.content = content;
    }

    protected T getContent() {
      return content;
    }

    public abstract String getId();

    public abstract String getSubject();

    public abstract String getFromAddress();

    public abstract String getToAddresses();
    
    public abstract String getCcAddresses();

    public abstract String getDateText(Context context);

    public abstract int getAttachCount();

    public abstract boolean isFlagged();

    public abstract boolean isUnread();
    
    public abstract long getFolderId();
    
    public abstract void setFlagged(boolean isFlagged);

    public abstract String getAccountName();

    public abstract void setUnread(boolean theUnread);
    
    /**
     * Reads the subject, folder id and account name through the subclass accessors.
     */
    @Override
    public String toString() {
      return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()=" + getAccountName() + "]";
    }
  }

  // headerInfo must be set; the icon shows unread or read from its current state.
  private void updateReadIcon() {
    readIcon.setImageResource(headerInfo.isUnread() ? R.drawable.ic_read_screen_unread : R.drawable.ic_read_screen_read);
  }

  // Shows nothing until content is loaded. It offers reply-all actions only when the content
  // allows replying to all.
  private final class ReplyClickListener implements OnClickListener {
    private static final String forwardReplyTag = "Forward/Reply";

    @Override
    public void onClick(View v) {
      if (messageContent != null) {
        final DialogFragment dialog;
        if (messageContent.canReplyAll()) {
          dialog = ActionListDialog.newInstance(R.string.select_action, ReplyAllActions.values());
        } else {
          dialog = ActionListDialog.newInstance(R.string.select_action, ReplayActions.values());
        }
        dialog.setTargetFragment(MailViewFragment.this, requestReplyAction);
        dialog.showAllowingStateLoss(getFragmentManager(), forwardReplyTag);
      }
    }
  }

  // Reply to sender and reply to all use the reply action with a reply_all extra, and forward uses
  // the forward action. Every case attaches the header id and the loaded content.
  private void handleReplyAction(ActionItem action) {
    Intent intent = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
    if (action == ReplyAllActions.REPLY_ALL_TO_SENDER || action == ReplayActions.REPLY_ALL_TO_SENDER) {
      Flurry.trackReply();
      intent.setAction(getString(R.string.action_reply));
      intent.putExtra("reply_all", false);
    } else if (action == ReplyAllActions.ACTION_MOVE_FORVARD || action == ReplayActions.ACTION_MOVE_FORVARD) {
      Flurry.trackForward();
      intent.setAction(getString(R.string.action_forward));
    } else if (action == ReplyAllActions.REPLY_ALL_TO_ALL) {
      Flurry.trackReplyAll();
      intent.setAction(getString(R.string.action_reply));
      intent.putExtra("reply_all", true);
    }
    intent.putExtra("extra_new_mail_params",
        new NewMailParameters.MailParametersBuilder().setMessageId(headerInfo.getId())
            .setContent(messageContent).build());
    MailViewFragment.this.startActivity(intent);
  }

  // Outside Trash the message is moved to Trash, inside it is moved out; each result has its own
  // request code.
  private void showTrashDialog() {
    if (headerInfo.getFolderId() != MailBoxFolder.FOLDER_ID_TRASH) {
      ConfirmDialog trashDialog = MoveToTrashDialog.newInstance(new String[]{messageId});
      trashDialog.setTargetFragment(MailViewFragment.this, requestMoveTrash);
      trashDialog.showAllowingStateLoss(getFragmentManager(), "MoveTrash");
    } else {
      ConfirmDialog trashDialog = MoveFromTrashDialog.newInstance(new String[]{messageId});
      trashDialog.setTargetFragment(MailViewFragment.this, requestMoveFromTrash);
      trashDialog.showAllowingStateLoss(getFragmentManager(), "MoveFromTrash");
    }
  }

  // Both spam dialogs report through request codes that end in finishOrOpenPrevious on success.
  private void showMarkSpamDialog() {
    MarkSpamDialog spamDialog = MarkSpamDialog.newInstance(new String[] { messageId });
    spamDialog.setTargetFragment(MailViewFragment.this, requestMarkSpam);
    spamDialog.showAllowingStateLoss(getFragmentManager(), "MarkSpam");
  }

  private void showMarkNoSpamDialog() {
    ConfirmDialog spamDialog = MarkNoSpamDialog.newInstance(new String[] { messageId });
    spamDialog.setTargetFragment(MailViewFragment.this, requestMarkNoSpam);
    spamDialog.showAllowingStateLoss(getFragmentManager(), "MarkNoSpam");
  }

  // Delivers download-progress messages to the fragment through a weak reference, so a running
  // download does not keep the fragment alive, and messages after clearFragment are dropped.
  protected static class FragmentHandler extends Handler {

    private WeakReference<MailViewFragment> fragmentRef;

    protected void clearFragment() {
      this.fragmentRef.clear();
    }

    public FragmentHandler(MailViewFragment fragment) {
      this.fragmentRef = new WeakReference<MailViewFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      // The message object must be an AttachRequestCommand.DownloadProgress when what is 1.
      if (fragmentRef != null) {
        final MailViewFragment fragment = fragmentRef.get();
        if (fragment != null) {
          switch (msg.what) {
          case 1:
            final AttachRequestCommand.DownloadProgress progress = (AttachRequestCommand.DownloadProgress)msg.obj;
            fragment.onDownloadProgress(progress.getAttach(), progress.getBytesRead(), progress.getTotal());
            break;
          }
        }
      }
    }
  }

  // Builds a clickable bubble for one address, opening contact info on tap, with the avatar loaded
  // at the bubble avatar size.
  private View createRecipientView(final Address contact) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openContact(contact);
      }
    });
    String displayName = contact.getName();
    // A blank or missing name falls back to the address's full text.
    if (displayName == null || displayName.trim().length() == 0) {
      displayName = contact.toString();
    }
    ((TextView)view.findViewById(R.id.text)).setText(displayName);
    int size = (int)getActivity().getResources().getDimension(R.dimen.bubble_avatar_size);
    ImageView imageView = (ImageView)view.findViewById(R.id.left_icon);
    application.getImageLoader().loadAvatar(imageView, contact.getEmail(), contact.getName(), size, getActivity());
    return view;
  }

  // Returns a fragment whose arguments hold the intent's header, or null arguments when the intent
  // carries none.
  public static MailViewFragment createFromIntent(Intent intent) {
    MailViewFragment fragment = new MailViewFragment();
    fragment.setArguments(HeaderInfoArgs.buildArguments(intent));
    return fragment;
  }

  // Actions offered when the content allows replying to all: reply to sender, reply to all and
  // forward, each with a label and a tag string resource.
  public static enum ReplyAllActions implements ActionItem {
    REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
    REPLY_ALL_TO_ALL(R.string.mailbox_reply_all_to_all, R.string.tag_reply_to_all),
    ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

    int labelRes, tagRes;

    private ReplyAllActions(int labelRes, int tagRes) {
      this.labelRes = labelRes;
      this.tagRes = tagRes;
    }

    @Override
    public String getLabel(Context context) {
      return context.getResources().getString(labelRes);
    }

    @Override
    public String getTag(Context context) {
      return context.getResources().getString(tagRes);
    }
  }

  // Actions offered when replying to all is not possible: only reply to sender and forward.
  public static enum ReplayActions implements ActionItem {
    REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
    ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

    int labelRes, tagRes;

    private ReplayActions(int labelRes, int tagRes) {
      this.labelRes = labelRes;
      this.tagRes = tagRes;
    }

    @Override
    public String getLabel(Context context) {
      return context.getResources().getString(labelRes);
    }

    @Override
    public String getTag(Context context) {
      return context.getResources().getString(tagRes);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(selectedAttachKey, selectedAttach);
  }

}
