package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * The process could not switch to another operating-system user.
 */
public class UserSwitcherException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message names the user or the failed call, with errno where there is one.
     */
    public UserSwitcherException(final String message) {
        super(message);
    }
}
