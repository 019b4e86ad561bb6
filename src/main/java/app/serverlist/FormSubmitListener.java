/*
 * One click handler is shared by the login and register screens. The constructor that is chosen
 * fixes mode, and the untyped fields extra and payload change meaning with it. A click validates
 * the inputs and shows an error in errorText if a field is empty. Otherwise it hides the error,
 * disables the button, shows the progress bar and launches the login or register coroutine in the
 * fragment's lifecycle scope. That coroutine receives the same text view, button and progress bar,
 * so it can reset them when the request ends.
 */
package app.serverlist;

import android.text.Editable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class FormSubmitListener implements View.OnClickListener {

    public final TextInputEditText usernameInput;
    public final Object extra; // password input (login) or RegisterFragment (register)
    public final TextView errorText;
    public final MaterialButton submitButton;
    public final ProgressBar progressBar;
    public final Object payload; // LoginFragment (login) or invite code (register)
    public final int mode; // 0=login, 1=register

    // Login constructor
    public FormSubmitListener(TextInputEditText usernameInput, TextInputEditText passwordInput,
                               TextView errorText, MaterialButton submitButton,
                               ProgressBar progressBar, LoginFragment fragment) {
        // Here extra is the password field and payload is the LoginFragment. doLogin casts to
        // those types, so mode 0 must only come from this constructor.
        this.mode = 0;
        this.usernameInput = usernameInput;
        this.extra = passwordInput;
        this.errorText = errorText;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
        this.payload = fragment;
    }

    // Register constructor
    public FormSubmitListener(TextInputEditText usernameInput, TextView errorText,
                               MaterialButton submitButton, ProgressBar progressBar,
                               RegisterFragment fragment, String inviteCode) {
        // Here extra is the RegisterFragment and payload is the invite code string. doRegister
        // relies on these casts.
        this.mode = 1;
        this.usernameInput = usernameInput;
        this.errorText = errorText;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
        this.extra = fragment;
        this.payload = inviteCode;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 0) {
            doLogin();
        } else {
            doRegister();
        }
    }

    private void doLogin() {
        TextInputEditText usernameField = this.usernameInput;
        Editable usernameText = usernameField.getText();
        // The username is trimmed but the password is not, so a password made only of spaces still
        // counts as filled in.
        String username = usernameText != null ? StringsKt.trim(usernameText.toString()).toString() : "";

        TextInputEditText passwordInput = (TextInputEditText) this.extra;
        Editable passwordText = passwordInput.getText();
        String password = passwordText != null ? passwordText.toString() : "";

        // If either field is empty, a fixed message is shown, the button stays enabled and nothing
        // is sent.
        if (username.length() == 0 || password.length() == 0) {
            this.errorText.setText("Заполните все поля");
            this.errorText.setVisibility(View.VISIBLE);
        } else {
            this.errorText.setVisibility(View.GONE);
            // Disabling the button before the launch keeps a second tap from starting a parallel
            // login while this one runs.
            this.submitButton.setEnabled(false);
            this.progressBar.setVisibility(View.VISIBLE);

            LoginFragment loginFragment = (LoginFragment) this.payload;
            // The coroutine is tied to the LoginFragment's lifecycle scope, so it is cancelled if
            // that fragment is destroyed.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(loginFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, completion) -> LoginCoroutineKt.loginCoroutine(loginFragment, username, password, this.errorText,
                            this.submitButton, this.progressBar, completion));
        }
    }

    private void doRegister() {
        String usernameTrimmed;
        TextInputEditText textInputEditText = this.usernameInput;
        Editable text = textInputEditText.getText();
        // A null Editable falls back to an empty string, which the check below rejects.
        if (text == null || (usernameTrimmed = StringsKt.trim(text.toString()).toString()) == null) {
            usernameTrimmed = "";
        }
        if (usernameTrimmed.length() == 0) {
            this.errorText.setText("Введите имя пользователя");
            this.errorText.setVisibility(View.VISIBLE);
            return;
        }
        this.errorText.setVisibility(View.GONE);
        this.submitButton.setEnabled(false);
        this.progressBar.setVisibility(View.VISIBLE);
        // Unlike login, only the username is read here. The invite code was fixed when the
        // fragment built this listener.
        RegisterCoroutine task = new RegisterCoroutine(
                (RegisterFragment) this.extra, (String) this.payload, usernameTrimmed,
                this.errorText, this.submitButton, this.progressBar);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((RegisterFragment) this.extra), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, completion) -> task.invoke(completion));
    }
}
