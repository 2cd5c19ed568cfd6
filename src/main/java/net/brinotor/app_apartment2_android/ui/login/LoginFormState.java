package net.brinotor.app_apartment2_android.ui.login;

/**
 * Immutable result of checking the username and password inputs. A null error field means that
 * input has no error; errors are string resource ids.
 */
public class LoginFormState {
    private Integer usernameError;
    private Integer passwordError;
    private boolean isDataValid;

    /**
     * Reporting errors always marks the form invalid, even if both errors are null.
     */
    public LoginFormState(Integer usernameError, Integer passwordError) {
        this.usernameError = usernameError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    /**
     * Clears both errors; validity comes only from the argument.
     */
    public LoginFormState(boolean isDataValid) {
        this.usernameError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    public Integer getUsernameError() {
        return usernameError;
    }

    public Integer getPasswordError() {
        return passwordError;
    }

    public boolean isDataValid() {
        return isDataValid;
    }
}
