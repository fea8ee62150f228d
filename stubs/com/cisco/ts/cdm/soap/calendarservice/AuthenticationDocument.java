/*
 * Replacement for the generated SOAP client of the Cisco IX calendar service, not the real thing:
 * written by hand with only the members this program calls.
 */
package com.cisco.ts.cdm.soap.calendarservice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@code Authentication} SOAP header.
 */
public class AuthenticationDocument {
    private Authentication authentication;

    public Authentication addNewAuthentication() {
        authentication = new Authentication();
        return authentication;
    }

    void write(Node parent) {
        Element element = Xml.element(parent, "Authentication");
        Xml.leaf(element, "UserName", authentication.userName);
        Xml.leaf(element, "PassWord", authentication.passWord);
    }

    /**
     * Creates documents.
     */
    public static final class Factory {
        private Factory() {
        }

        public static AuthenticationDocument newInstance() {
            return new AuthenticationDocument();
        }
    }

    /**
     * The user name and the Base64 encoded password.
     */
    public static class Authentication {
        private String userName;
        private String passWord;

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setPassWord(String passWord) {
            this.passWord = passWord;
        }
    }
}
