package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Structure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Switches the whole process to another operating-system user through the C library
 * (getpwnam, setgid, setuid). Linux only.
 */
@Service
public class UserSwitcherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserSwitcherService.class);

    /**
     * Looks the user up in the system's user database.
     *
     * @throws UserSwitcherException if there is no such user
     * @throws UnsupportedOperationException if this is not Linux
     */
    public User getUser(final String username) throws UserSwitcherException {
        // Checked before CLibrary is touched, so other systems never try to load "c".
        if (!Platform.isLinux()) {
            throw new UnsupportedOperationException("Switching users is only supported on Linux");
        }
        // getpwnam returns null when no user has this name.
        final Passwd passwd = CLibrary.INSTANCE.getpwnam(username);
        if (passwd == null) {
            throw new UserSwitcherException("No such user: " + username);
        }
        return new User(username, passwd.pw_uid, passwd.pw_gid);
    }

    /**
     * A user of this system, as getpwnam found it.
     */
    public static final class User {

        private final String name;
        private final int uid;
        private final int gid;

        private User(final String name, final int uid, final int gid) {
            this.name = name;
            this.uid = uid;
            this.gid = gid;
        }

        /**
         * Makes the process run as this user and its primary group: the group first, since
         * setgid is no longer allowed once the user is not root.
         */
        public void switchToWithPrimaryGroup() throws UserSwitcherException {
            if (CLibrary.INSTANCE.setgid(gid) != 0) {
                throw new UserSwitcherException("setgid(" + gid + ") failed, errno " + Native.getLastError());
            }
            if (CLibrary.INSTANCE.setuid(uid) != 0) {
                throw new UserSwitcherException("setuid(" + uid + ") failed, errno " + Native.getLastError());
            }
            LOGGER.info("Now running as user {} (uid {}, gid {})", name, uid, gid);
        }
    }

    /** The C library functions used here. */
    interface CLibrary extends Library {
        /**
         * The C library is loaded when CLibrary is first used.
         */
        CLibrary INSTANCE = Native.load("c", CLibrary.class);

        Passwd getpwnam(String name);

        int setgid(int gid);

        int setuid(int uid);
    }

    /** glibc's struct passwd. */
    @Structure.FieldOrder({"pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell"})
    public static class Passwd extends Structure {
        public String pw_name;
        public String pw_passwd;
        public int pw_uid;
        public int pw_gid;
        public String pw_gecos;
        public String pw_dir;
        public String pw_shell;
    }
}
