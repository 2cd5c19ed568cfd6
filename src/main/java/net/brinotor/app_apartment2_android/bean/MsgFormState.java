/*
 * Carries the result of checking a message form: an error id for the title and one for the body,
 * or else a validity flag.
 */
package net.brinotor.app_apartment2_android.bean;

public class MsgFormState {
    private Integer titleError;
    private Integer msgError;
    private boolean isDataValid;

    /**
     * This constructor always marks the form invalid, even when both ids are null.
     */
    public MsgFormState(Integer titleError,Integer msgError) {
        this.titleError = titleError;
        this.msgError = msgError;
        this.isDataValid = false;
    }

    public MsgFormState(boolean  isDataValid) {
        this.titleError = null;
        this.msgError = null;
        this.isDataValid = isDataValid;
    }

    public Integer getTitleError() {
        return titleError;
    }
    public Integer getMsgError() {
        return msgError;
    }


    public boolean isDataValid() {
        return isDataValid;
    }
}
