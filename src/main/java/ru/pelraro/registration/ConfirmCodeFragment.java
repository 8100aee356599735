/*
 * Runs a two-step phone confirmation on one screen. The send button turns on only while the phone
 * editor reports a valid number through onValidityChanged, and it runs a RegistrationChainCommand
 * on the account data read from the activity's intent. The OK button turns on only after that
 * command ends OK at step 1, and it runs SignupConfirmCommand with the typed code. Both commands
 * run through AsyncTaskCmd, and their callbacks stop early once the fragment is no longer added.
 * Success finishes the activity with RESULT_OK, and failures go through showErrors. The
 * accountData field is shared by both steps, so the number written by sendPhone is still there
 * when confirm builds its command.
 */
package ru.pelraro.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.FontButton;
import ru.pelraro.mailbox.cmd.AsyncTaskCmd;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.RegistrationChainCommand;
import ru.pelraro.mailbox.cmd.server.SignupConfirmCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Confirmation by phone: signs up with the phone number, which sends a code by SMS, then confirms
 * the signup with the typed code. Errors of other fields go back to the form.
 */
public class ConfirmCodeFragment extends Fragment implements RegistrationStep, PhoneListener {
    /**
     * Read from the launching intent in onCreateView. sendPhone writes into it, and showErrors
     * hands it back in the result.
     */
    private AccountData accountData;
    private PhoneEditor phoneField;
    private CheckEditText codeField;
    private FontButton sendButton;
    private FontButton okButton;
    private RegErrorsView errorsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reg_confirm_code, null);
        // Read again each time the view is created, so a number written earlier by sendPhone stays
        // only in this fragment's copy until it goes back in a result.
        accountData = (AccountData) getActivity().getIntent().getSerializableExtra(RegActivity.DATA_EXTRA);
        ((TextView) root.findViewById(R.id.reg_action_bar_title)).setText(R.string.create_account);
        errorsView = (RegErrorsView) root.findViewById(R.id.reg_code_errors);
        phoneField = (PhoneEditor) root.findViewById(R.id.phone);
        codeField = (CheckEditText) root.findViewById(R.id.sms_code);
        sendButton = (FontButton) root.findViewById(R.id.send_code);
        okButton = (FontButton) root.findViewById(R.id.code_ok);
        phoneField.setListener(this);
        // Send waits for onValidityChanged(true). OK waits for a first command that ends OK at
        // step 1.
        sendButton.setEnabled(false);
        okButton.setEnabled(false);
        root.findViewById(R.id.reg_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller gets the platform default
                // RESULT_CANCELED with no data.
                getActivity().finish();
            }
        });
        // The host activity must implement SwitcherView, or this cast throws ClassCastException on
        // tap.
        root.findViewById(R.id.tv_set_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwitcherView) getActivity()).showRegistrationFragment();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhone();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        return root;
    }

    @Override
    public void onValidityChanged(boolean valid) {
        // Only the send button follows validity; the OK button keeps whatever state sendPhone left
        // it in.
        sendButton.setEnabled(valid);
    }

    private CommonDataManager getDataManager() {
        // Requires the application object to be a MailApplication.
        return ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    /**
     * PhoneSignupCommand reads the number from the city slot.
     */
    private void sendPhone() {
        errorsView.clear();
        // The digits get a leading plus, so the digits 79161234567 are stored as "+79161234567".
        accountData.setCity("+" + phoneField.getDigits());
        CommonDataManager dataManager = getDataManager();
        final RegistrationChainCommand command = new RegistrationChainCommand(accountData, getActivity(),
                dataManager.getApiHandler(), dataManager.getMailboxContext());
        new AsyncTaskCmd(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The command can finish after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }
                // An OK status at any other step, or a status that is neither OK nor ERROR,
                // changes nothing on screen.
                if (command.getStatus() == ServerRequest.Status.OK && command.getStep() == 1) {
                    okButton.setEnabled(true);
                    codeField.requestFocus();
                } else if (command.getStatus() == ServerRequest.Status.ERROR) {
                    showErrors(command.getErrors());
                }
            }
        }.execute();
    }

    private void confirm() {
        errorsView.clear();
        CommonDataManager dataManager = getDataManager();
        // The code is passed as typed, with no trimming, and it may be empty.
        final SignupConfirmCommand command = new SignupConfirmCommand(accountData, codeField.getText().toString(),
                getActivity(), dataManager.getApiHandler(), dataManager.getMailboxContext());
        new AsyncTaskCmd(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (!isAdded()) {
                    return;
                }
                if (command.getStatus() == ServerRequest.Status.OK) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else if (command.getErrorValues() != null) {
                    showErrors(command.getErrorValues());
                }
            }
        }.execute();
    }

    /**
     * Errors of the phone or the code stay here; any other goes back to the form with the data.
     */
    private void showErrors(List<ErrorValues> errors) {
        for (ErrorValues error : errors) {
            // The message is used as the name of the field the error concerns, and it is matched
            // by prefix.
            String field = error.getMessage();
            // The first error of another field ends the loop. Any phone or code errors already
            // added are not shown, but the whole list goes into the result.
            if (!field.startsWith("phones") && !field.startsWith("reg_token")) {
                Intent data = new Intent();
                data.putExtra(RegActivity.ACTION_EXTRA, getStepName());
                data.putExtra(RegActivity.ERROR_LIST_EXTRA, new ArrayList<ErrorValues>(errors));
                data.putExtra(RegActivity.DATA_EXTRA, accountData);
                getActivity().setResult(Activity.RESULT_CANCELED, data);
                getActivity().finish();
                return;
            }
            // The shown text comes from the status's message resource, not from the message.
            errorsView.addError(getString(error.getStatus().getMessageId()));
        }
        errorsView.show();
    }

    @Override
    public String getStepName() {
        // Sent back as ACTION_EXTRA, so the form can tell which step the errors came from.
        return "RegConfirmCode";
    }

    @Override
    public boolean isStepCreated() {
        return isAdded();
    }
}
