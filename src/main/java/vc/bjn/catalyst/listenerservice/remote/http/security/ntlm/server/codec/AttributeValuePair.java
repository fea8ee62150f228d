package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.codec;

/**
 * One AV_PAIR of an NTLM target-info list (MS-NLMP 2.2.2.1): an AvId and a string value, e.g.
 * id 2 (MsvAvNbDomainName) with the NetBIOS domain name.
 */
public class AttributeValuePair {

    private final int id;
    private final String value;

    /**
     * Both are stored as given; the id is not checked against the AvId values.
     */
    public AttributeValuePair(final int id, final String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "AttributeValuePair [id=" + this.id + ", value=" + this.value + "]";
    }
}
