/*
 * Wraps a mechanism-specific context (GSSContextSpi) behind the standard GSSContext API, and each
 * instance plays either the initiator or the acceptor role. An initiator resolves its credential,
 * mechanism name and mechanism context in initialize, at construction time. An acceptor waits for
 * the first incoming token, whose header names the mechanism to use. After setup, token exchange,
 * per-message protection and state queries pass through checkState and are delegated to
 * contextSpi, with outgoing context tokens framed by TokenHeader. Shared fields record the role,
 * setup progress, lifetime clock and negotiation list, and dispose clears them so that every later
 * state check fails.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Tracks setup through two flags, setupDone and initStarted, plus the disposed flag, and starts
 * the lifetime clock when the context is constructed.
 */
public class GSSContextImpl implements GSSContext
{

    /**
     * Caller-supplied or manager-created credential; initialize either fills it or fails, so later
     * code reads it without a null check until dispose.
     */
    private GSSCredentialImpl credentialImpl = null;

    /**
     * Mechanism-level credential taken from credentialImpl: for the initiator's chosen mechanism
     * in initialize, or for the token's mechanism on the acceptor's first token.
     */
    private GSSCredentialSpi credentialSpi = null;

    /**
     * Target name converted to the chosen mechanism; set only on the initiator side.
     */
    private GSSNameSpi nameSpi = null;

    private GSSManagerImpl manager = null;

    /**
     * Null for an acceptor until its first token arrives and after dispose; checkState rejects
     * every operation while it is null.
     */
    private GSSContextSpi contextSpi = null;

    /**
     * Seconds the context may live, counted from startTime; stays -1 for an acceptor until its
     * first token is processed.
     */
    private int lifetime = -1;

    /**
     * Seconds since the epoch, taken at the end of initialize.
     */
    private long startTime = 0;

    /**
     * Mechanism OID of this context; incoming tokens after setup must carry the same OID in their
     * header.
     */
    private Oid mech = null;

    private final Oid defaultMech = GSSManagerImpl.getKrb5Mech();

    /**
     * Role of this context; methods that belong only to the other role reject the call based on
     * this flag.
     */
    private boolean initiator = true;

    /**
     * Set by dispose and checked before any other state, so a disposed context fails even if its
     * fields would otherwise look valid.
     */
    private boolean disposed = false;

    private final int initiateAndAccept = 0;

    private final int initiateOnly = 1;

    /**
     * Becomes initiateOnly once contextSpi exists (initiator in initialize, acceptor on its first
     * token), which sends later acceptor tokens down the validation path instead of the setup
     * path.
     */
    private int setupDone = initiateAndAccept;

    private static Debug debug = new Debug();

    /**
     * Credential paired with negMechs; it is credentialImpl when setNegMechs was given no
     * subordinate credential.
     */
    private GSSCredential negMechCred;

    /**
     * Mechanisms selected by setNegMechs, in caller order, with duplicates and SPNEGO removed;
     * null until setNegMechs succeeds.
     */
    private Oid [] negMechs;

    /**
     * Incremented under the object lock only on the first initSecContext call, so exactly one call
     * produces the opening token.
     */
    private int initStarted = 0;

    /**
     * Initiator constructor; a null mechanism is replaced by the manager's Kerberos mechanism
     * before setup.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer,
        Oid mech, GSSCredential myInitiator, int lifetime)
        throws GSSException
    {
        if (mech == null)
            mech = defaultMech;

        initialize(manager, true, peer, mech, myInitiator, lifetime);
    }

    /**
     * Acceptor constructor: it passes no target, mechanism or lifetime because all three are taken
     * from the first incoming token.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred)
        throws GSSException
    {
        initialize(manager, false, null, null, myCred, 0);
    }

    /**
     * Importing an exported context is not offered; this constructor fails unconditionally, and
     * export matches it.
     */
    GSSContextImpl(GSSManagerImpl manager, byte [] exportedContextToken)
        throws GSSException
    {
        I18NException.throwGSSException(16, 0, decrypt(""));
    }

    /**
     * Resolves the credential for the role, and for an initiator also builds the mechanism
     * context, so that a returned initiator is ready for its first initSecContext call.
     */
    private void initialize(GSSManagerImpl gssManager, boolean amInitiator,
        GSSName targetName, Oid desiredMech, GSSCredential userCredentials,
        int desiredLifetime)
        throws GSSException
    {

        manager = gssManager;

        debug.out(4, decrypt("")
            + (amInitiator ? decrypt("") : decrypt(""))
            + decrypt("") + (userCredentials != null ?
                    decrypt("") : decrypt("")));

        // With no credential given, a default one is requested for the role's usage; only the
        // initiator passes lifetime and mechanism to that request.
        if (userCredentials == null) {
            GSSCredential specifiedCreds = null;
            int desiredUsage;
            if (amInitiator) {
                debug.out(4, decrypt(""));
                desiredUsage = GSSCredential.INITIATE_ONLY;
                specifiedCreds = gssManager.createCredential(null,
                    desiredLifetime, desiredMech, desiredUsage);
            } else {
                debug.out(4, decrypt(""));
                desiredUsage = GSSCredential.ACCEPT_ONLY;
                specifiedCreds = gssManager.createCredential(desiredUsage);
            }
            credentialImpl = (GSSCredentialImpl) specifiedCreds;
        } else if (userCredentials instanceof GSSCredentialImpl) {
            // A caller credential must be this package's implementation, carry a name, and allow
            // the role's usage; an INITIATE_AND_ACCEPT credential passes for both roles.
            credentialImpl = (GSSCredentialImpl) userCredentials;

            GSSName source = credentialImpl.getName();

            if (source == null)
                I18NException.throwGSSException(9, 0, decrypt(""));

            int usage = credentialImpl.getUsage();

            if (amInitiator && usage == GSSCredential.ACCEPT_ONLY)
                I18NException.throwGSSException(9, 0, decrypt(""));

            if (!amInitiator && usage == GSSCredential.INITIATE_ONLY)
                I18NException.throwGSSException(9, 0, decrypt(""));
        } else {
            I18NException.throwGSSException(9, 0, decrypt(""));
        }

        debug.out(4, decrypt("") + credentialImpl.getUsage());

        if (amInitiator) {

            // Prefers an initiate-only element for the mechanism and falls back to a dual-use one,
            // failing if neither exists.
            credentialSpi = credentialImpl.getCred(desiredMech,
                    GSSCredential.INITIATE_ONLY);

            if (credentialSpi == null)
                credentialSpi = credentialImpl.getCred(desiredMech,
                        GSSCredential.INITIATE_AND_ACCEPT);

            if (credentialSpi == null) {

                I18NException.throwGSSException(13, 0, decrypt(""),
                    new String [] {desiredMech.toString()});
            }

            // A credential with no initiator lifetime left is rejected before any context is
            // built.
            int initLifetime = credentialSpi.getInitLifetime();
            if (initLifetime <= 0)
                I18NException.throwGSSException(8, 0, decrypt(""));

            // Example: desired 600 s against a credential good for 3600 s gives 600;
            // DEFAULT_LIFETIME gives the full 3600.
            lifetime = computeLifetime(desiredLifetime, initLifetime);

            if (targetName == null)
                I18NException.throwGSSException(3, 0, decrypt(""));

            // Reuses an existing mechanism name when the target is already one of this package's
            // names.
            if (targetName instanceof GSSNameImpl) {
                nameSpi = ((GSSNameImpl)targetName).getMechName(desiredMech);
            }

            if (nameSpi == null) {

                String strName = targetName.toString();

                Oid nameOid = targetName.getStringNameType();

                debug.out(4,
                    decrypt("") + strName +
                    decrypt("") + nameOid +
                    decrypt("") + desiredMech);

                GSSNameImpl netName = null;

                // Otherwise the name is rebuilt through the manager: an exported name is recreated
                // from its exported bytes, and any other name, including one with no name type,
                // from its string form and type.
                if (nameOid == null)
                    netName = (GSSNameImpl) gssManager.createName(strName,
                            nameOid, desiredMech);

                else if (nameOid.equals(GSSName.NT_EXPORT_NAME))
                    netName = (GSSNameImpl) gssManager.createName(
                            targetName.export(), nameOid, desiredMech);

                else
                    netName = (GSSNameImpl) gssManager.createName(strName,
                            nameOid, desiredMech);

                nameSpi = netName.getMechName(desiredMech);
            }

            // The mechanism context takes the already bounded lifetime, not the caller's raw
            // request.
            contextSpi = gssManager.createMechContext(nameSpi, credentialSpi,
                    lifetime, desiredMech);

            if (contextSpi == null)
                I18NException.throwGSSException(12, 0, decrypt(""),
                    new String [] {desiredMech.toString()});

            // Offers the credential's mechanisms plus the manager's as the default negotiation
            // list; a failure here is ignored and setup continues.
            try {
                contextSpi.setNegMechs(buildNegMechs(credentialImpl),
                    credentialImpl);
            } catch (GSSException e) {

            }

            setupDone = initiateOnly;
        }

        // For an acceptor desiredMech is null here, so mech stays unset until the first token
        // supplies it.
        mech = desiredMech;

        // The lifetime clock starts now, so an acceptor's remaining time is counted from
        // construction and not from its first token.
        startTime = System.currentTimeMillis() / 1000;

        initiator = amInitiator;
    }

    /**
     * Byte-array form of initSecContext: it wraps the input range in a stream and collects the
     * framed output token.
     */
    public byte [] initSecContext(byte [] inputBuf, int offset,
        int inputLength)
        throws GSSException
    {

        ByteArrayOutputStream intbut = new ByteArrayOutputStream();

        ByteArrayInputStream inStream = null;

        // Null or zero-length input leaves inStream null, which is expected for the first call
        // because that path ignores the stream.
        if (inputBuf != null && inputLength > 0) {

            // Example: a 10-byte buffer with offset 4 holds only 6 bytes, so an inputLength of 8
            // is rejected.
            if (inputBuf.length - offset < inputLength)
                I18NException.throwGSSException(10, 0, decrypt(""),
                    new Integer [] {new Integer(inputBuf.length),
                        new Integer(offset), new Integer(inputLength)});

            debug.out(4, decrypt("") + inputLength + decrypt("")
                + offset + "");
            debug.out(4, inputBuf);

            inStream = new ByteArrayInputStream(inputBuf, offset,
                    inputLength);
        }

        initSecContext(inStream, intbut);

        // An empty output means the mechanism produced no token, which is reported to the caller
        // as null.
        if (intbut.size() > 0) {

            byte [] ret = intbut.toByteArray();

            debug.out(4, decrypt("") + ret.length);

            return ret;

        } else {
            debug.out(4, decrypt(""));
            return null;
        }
    }

    /**
     * Returns the number of bytes written to targetOs, or 0 when the mechanism produced no token.
     */
    public int initSecContext(InputStream inStream, OutputStream targetOs)
        throws GSSException
    {
        // The expiry check applies here as well, so an initiator whose lifetime has run out cannot
        // continue the exchange.
        checkState(false);

        if (!initiator)
            I18NException.throwGSSException(16, 0, decrypt(""));

        byte [] outToken = null;

        boolean first = false;

        // The test and the increment happen under the lock so that two concurrent first calls
        // cannot both send an opening token.
        synchronized (this) {
            if (initStarted == 0) {
                initStarted++;
                first = true;
            }
        }

        debug.out(4, decrypt("") + first);

        // The opening token is produced without input, after applying any list set through
        // setNegMechs, which replaces the default list chosen in initialize.
        if (first) {

            if (negMechs != null) {
                try {
                    contextSpi.setNegMechs(negMechs, negMechCred);
                } catch (GSSException e) {

                }
            }

            outToken = contextSpi.initSecContext((InputStream)null, 0);

        } else {

            // Replies from the peer start with a token header naming their mechanism, and that
            // header has to be parsed before the mechanism token can be read.
            TokenHeader tokHdr = new TokenHeader(inStream);

            Oid tokOid = tokHdr.getMechanism();

            // A reply framed for a different mechanism is refused before the mechanism context
            // sees it.
            if (!tokOid.equals(mech))
                I18NException.throwGSSException(2, 0, decrypt(""),
                    new String [] {tokOid.toString(), mech.toString()});

            outToken = contextSpi.initSecContext(inStream,
                    tokHdr.getMechTokenLen());
        }

        if (outToken != null) {

            debug.out(4, decrypt("") + outToken.length);

            // Mechanism output is framed with this context's OID and ASN.1-encoded straight into
            // the caller's stream.
            TokenHeader hdr = new TokenHeader(mech, outToken);

            hdr.asn1Encode(targetOs);
            return hdr.getEncodedLength();

        } else {

            debug.out(4, decrypt(""));

            return 0;
        }
    }

    /**
     * Unlike initSecContext, a null buffer is an error here because an acceptor always needs an
     * input token.
     */
    public byte [] acceptSecContext(byte [] inputBuf, int offset,
        int inputLength)
        throws GSSException
    {
        if (inputBuf == null)
            I18NException.throwGSSException(10, 0, decrypt(""));

        if (inputBuf.length - offset < inputLength)
            I18NException.throwGSSException(10, 0, decrypt(""),
                new Integer [] {new Integer(inputBuf.length),
                    new Integer(offset), new Integer(inputLength)});

        InputStream is = new ByteArrayInputStream(inputBuf, offset,
                inputLength);

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        acceptSecContext(is, os);

        // No reply token is reported to the caller as null, just as in the initiator's byte-array
        // form.
        if (os.size() > 0)
            return os.toByteArray();
        else
            return null;
    }

    /**
     * The first token sets up the context from its header; later tokens must match the mechanism
     * established by that first token.
     */
    public void acceptSecContext(InputStream inStream, OutputStream os)
        throws GSSException
    {
        if (initiator)
            I18NException.throwGSSException(16, 0, decrypt(""));

        TokenHeader tokHdr = new TokenHeader(inStream);

        Oid tokOid = tokHdr.getMechanism();

        // The setup path skips checkState, which would fail because contextSpi does not exist yet.
        if (setupDone == initiateAndAccept) {

            // The acceptor adopts whatever mechanism the peer's token names; the check below fails
            // if the credential has no element for it.
            mech = tokOid;

            credentialSpi = credentialImpl.getCred(mech,
                    GSSCredential.ACCEPT_ONLY);

            if (credentialSpi == null)
                credentialSpi = credentialImpl.getCred(mech,
                        GSSCredential.INITIATE_AND_ACCEPT);

            if (credentialSpi == null)
                I18NException.throwGSSException(13, 0, decrypt(""),
                    new String [] {mech.toString()});

            int acceptLifetime = credentialSpi.getAcceptLifetime();
            if (acceptLifetime <= 0)
                I18NException.throwGSSException(8, 0, decrypt(""));

            // An acceptor asks for the default lifetime, so it receives the credential's full
            // accept lifetime.
            lifetime = computeLifetime(GSSContext.DEFAULT_LIFETIME,
                acceptLifetime);

            // Passes this object to the manager along with the credential and mechanism.
            contextSpi = manager.createMechContext(credentialSpi, mech, this);

            if (contextSpi == null)
                I18NException.throwGSSException(13, 0, decrypt(""),
                    new String [] {mech.toString()});

            // A list set through setNegMechs before the first token takes priority over the
            // default list, and errors here are ignored.
            try {
                if (negMechs != null) {
                    contextSpi.setNegMechs(negMechs, negMechCred);
                } else {
                    contextSpi.setNegMechs(buildNegMechs(credentialImpl),
                        credentialImpl);
                }
            } catch (GSSException e) {

            }

            // Marks setup as done so the next token takes the validation branch.
            setupDone = initiateOnly;

        } else {

            checkState(false);

            if (!tokOid.equals(mech))
                I18NException.throwGSSException(2, 0, decrypt(""),
                    new String [] {tokOid.toString(), mech.toString()});
        }

        // Only the mechanism token length from the header is handed on, leaving the header itself
        // consumed.
        byte [] outToken = contextSpi.acceptSecContext(inStream,
                tokHdr.getMechTokenLen());

        if (outToken != null) {

            // The reply is framed with the incoming token's OID, which after setup equals mech.
            TokenHeader hdr = new TokenHeader(tokOid, outToken);
            hdr.asn1Encode(os);
        }
    }

    /**
     * Reports false instead of throwing when the context is disposed, not yet set up, or expired.
     */
    public boolean isEstablished()
    {
        try {
            checkState(false);
        } catch (Exception e) {
            return false;
        }

        return contextSpi.isEstablished();
    }

    /**
     * Can be called more than once: the mechanism context is released only if present, and the
     * other references are simply cleared again.
     */
    public void dispose()
        throws GSSException
    {
        disposed = true;

        if (contextSpi != null) {
            contextSpi.dispose();
            contextSpi = null;
        }
        manager = null;
        mech = null;
        credentialImpl = null;
        credentialSpi = null;
        nameSpi = null;
        negMechCred = null;
        negMechs = null;
    }

    /**
     * Subtracts the framing overhead for this mechanism from outputSize. Example: outputSize 1000
     * with a computed token length of 40 returns 960, while a computed length of 1200 fails.
     */
    public int getWrapSizeLimit(int qop, boolean confReq,
        int outputSize)
        throws GSSException
    {
        checkState(false);

        int size = contextSpi.getWrapSizeLimit(qop, confReq, outputSize);

        int tokenSize = TokenHeader.computeTokenLength(mech, size);

        if (outputSize < tokenSize)
            I18NException.throwGSSException(11, 0, decrypt(""),
                new Object [] {new Integer(outputSize), new Integer(tokenSize)});

        return (outputSize - tokenSize);
    }

    /**
     * This and the following protection methods check state and expiry, then delegate directly to
     * the mechanism context without adding a token header of their own.
     */
    public byte [] wrap(byte [] inBuf, int offset, int len,
        MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        return contextSpi.wrap(inBuf, offset, len, msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream,
        MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        contextSpi.wrap(inStream, outStream, msgProp);
    }

    public byte [] unwrap(byte [] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        debug.out(9, decrypt("") + len
            + decrypt("") + offset +
            decrypt(""));
        debug.out(9, inBuf);

        return contextSpi.unwrap(inBuf, offset, len, msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream os,
        MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        contextSpi.unwrap(inStream, os, msgProp);
    }

    public byte [] getMIC(byte [] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        return contextSpi.getMIC(inMsg, offset, len, msgProp);
    }

    public void getMIC(InputStream msgStrm, OutputStream micStrm,
        MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        contextSpi.getMIC(msgStrm, micStrm, msgProp);
    }

    public void verifyMIC(byte [] inToken, int tokOffset, int tokLength,
        byte [] inMsg, int msgOffset, int msgLength, MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        contextSpi.verifyMIC(inToken, tokOffset, tokLength, inMsg, msgOffset,
            msgLength, msgProp);
    }

    public void verifyMIC(InputStream tokenStream, InputStream msgStream,
        MessageProp msgProp)
        throws GSSException
    {
        checkState(false);

        contextSpi.verifyMIC(tokenStream, msgStream, msgProp);
    }

    /**
     * Never returns a token: it fails before the return statement is reached.
     */
    public byte [] export()
        throws GSSException
    {
        I18NException.throwGSSException(16, 0, decrypt(""));

        return null;
    }

    /**
     * This and the following request methods run checkState first, so an acceptor before its first
     * token reports a missing context rather than a role error.
     */
    public void requestMutualAuth(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestMutualAuth(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestReplayDet(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestReplayDet(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestSequenceDet(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestSequenceDet(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestCredDeleg(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestCredDeleg(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestAnonymity(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestAnonymity(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestConf(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestConf(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestInteg(boolean state)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestInteg(state);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void requestLifetime(int lifetime)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.requestLifetime(lifetime);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    public void setChannelBinding(ChannelBinding cb)
        throws GSSException
    {
        checkState(false);
        if (initiator)
            contextSpi.setChannelBinding(cb);
        else
            I18NException.throwGSSException(16, 0, decrypt(""));
    }

    /**
     * Validates and stores a negotiation list that is applied when the mechanism context next
     * starts, which is the first initSecContext call or the acceptor's first token.
     */
    public void setNegMechs(Oid [] mechs, GSSCredential subordinateCred)
        throws GSSException
    {

        if (mechs == null || mechs.length == 0)
            I18NException.throwGSSException(11, 0, decrypt(""));

        // A list holding only SPNEGO leaves any earlier selection unchanged.
        if (mechs.length == 1 && mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
            return;

        LinkedList collected = new LinkedList ();

        Oid [] mList = null;

        // Requested mechanisms are checked against the subordinate credential when given,
        // otherwise against this context's own credential.
        if (subordinateCred == null) {
            mList = credentialImpl.getMechs();
        } else {
            mList = subordinateCred.getMechs();
        }

        List mechList = Arrays.asList(mList);

        // Any requested mechanism missing from that credential fails the whole call, leaving
        // negMechs untouched.
        for (int i = 0; i < mechs.length; i++) {

            if (!mechList.contains(mechs[i]))
                I18NException.throwGSSException(11, 0, decrypt(""));

            else {
                // Example: a request of {A, SPNEGO, A} against a credential holding A yields {A},
                // keeping the first-seen order.
                if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)
                    && !collected.contains(mechs[i]))
                    collected.addLast(mechs[i]);
            }
        }

        negMechs = new Oid [collected.size()];

        collected.toArray(negMechs);

        if (subordinateCred != null) {
            negMechCred = subordinateCred;
        } else {
            negMechCred = credentialImpl;
        }
    }

    /**
     * These query getters pass true to checkState so they still answer after expiry, and they
     * return false or 0 when the context is disposed or not set up yet.
     */
    public boolean getCredDelegState()
    {
        try {
            checkState(true);
            return contextSpi.getCredDelegState();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getMutualAuthState()
    {
        try {
            checkState(true);
            return contextSpi.getMutualAuthState();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getReplayDetState()
    {
        try {
            checkState(true);
            return contextSpi.getReplayDetState();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getSequenceDetState()
    {
        try {
            checkState(true);
            return contextSpi.getSequenceDetState();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getAnonymityState()
    {
        try {
            checkState(true);
            return contextSpi.getAnonymityState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the other queries, this one lets the state error reach the caller.
     */
    public boolean isTransferable()
        throws GSSException
    {
        checkState(true);
        return contextSpi.isTransferable();
    }

    public boolean isProtReady()
    {
        try {
            checkState(true);
            return contextSpi.isProtReady();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getConfState()
    {
        try {
            checkState(true);
            return contextSpi.getConfState();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean getIntegState()
    {
        try {
            checkState(true);
            return contextSpi.getIntegState();
        } catch (Exception e) {
            return false;
        }
    }

    public int getLifetime()
    {
        try {
            checkState(true);
            return contextSpi.getLifetime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Missing names from the mechanism are reported as errors instead of being returned as null.
     */
    public GSSName getSrcName()
        throws GSSException
    {
        checkState(true);

        GSSNameSpi spi = contextSpi.getSrcName();

        if (spi == null)
            I18NException.throwGSSException(3, 0, decrypt(""));

        return manager.createName(spi);
    }

    public GSSName getTargName()
        throws GSSException
    {
        checkState(true);

        GSSNameSpi spi = contextSpi.getTargName();

        if (spi == null)
            I18NException.throwGSSException(3, 0, decrypt(""));

        return manager.createName(spi);
    }

    public Oid getMech()
        throws GSSException
    {
        checkState(true);

        return contextSpi.getMech();
    }

    /**
     * Builds its result from a credential's mechanisms minus SPNEGO and does not read the list
     * stored by setNegMechs.
     */
    public Oid [] getNegMechs(GSSCredential fromCred)
        throws GSSException
    {
        LinkedList collected = null;

        Oid [] negotiatedMechs = null;

        if (fromCred == null)
            collected = collectMechs(credentialImpl);
        else
            collected = collectMechs(fromCred);

        negotiatedMechs = new Oid [collected.size()];
        collected.toArray(negotiatedMechs);
        return negotiatedMechs;
    }

    /**
     * Delegated credentials exist only on the acceptor side; a null from the mechanism is passed
     * through as null.
     */
    public GSSCredential getDelegCred()
        throws GSSException
    {
        if (initiator)
            I18NException.throwGSSException(16, 0, decrypt(""));

        checkState(true);

        GSSCredentialSpi spi = contextSpi.getDelegCred();

        if (spi == null)
            return null;
        else
            return manager.wrapCredentialSpi(spi);
    }

    /**
     * Checks only disposal, so the role can be queried before an acceptor's mechanism context
     * exists.
     */
    public boolean isInitiator()
        throws GSSException
    {
        if (disposed)
            I18NException.throwGSSException(16, 0, decrypt(""));
        return initiator;
    }

    private boolean isExpired()
    {
        int remLife = getRemainingLifetime();
        if (remLife <= 0)
            return true;
        return false;
    }

    /**
     * Passing true allows queries on an expired context, while operations pass false and are
     * refused once the lifetime has run out.
     */
    private void checkState(boolean queryOK)
        throws GSSException
    {
        if (disposed)
            I18NException.throwGSSException(16, 0, decrypt(""));
        if (contextSpi == null)
            I18NException.throwGSSException(16, 0, decrypt(""));
        if (!queryOK && isExpired())
            I18NException.throwGSSException(7, 0, decrypt(""));
    }

    private byte [] readFully(InputStream inStream)
        throws GSSException
    {
        final int oneK = 2 * 1024;
        int k = 0;
        try {
            byte [] b = new byte[oneK];
            int bytesRead;
            while ((bytesRead = inStream.read(b, k * oneK, oneK)) == oneK) {
                byte [] temp = b;
                k++;
                b = new byte[k * oneK + oneK];
                System.arraycopy(temp, 0, b, 0, k * oneK);
                temp = null;
            }
            int actualSize = k * oneK + (bytesRead > 0 ? bytesRead : 0);
            byte [] temp = b;
            b = new byte[actualSize];
            System.arraycopy(temp, 0, b, 0, actualSize);
            return b;
        } catch (Exception e) {
            I18NException.throwGSSException(11, 0, decrypt(""),
                new Object [] {decrypt(""), e.toString()});
            return null;
        }
    }

    /**
     * Returns maxLife for DEFAULT_LIFETIME, rejects any other negative request, and otherwise caps
     * the request at maxLife.
     */
    private int computeLifetime(int desiredLife, int maxLife)
        throws GSSException
    {

        if (desiredLife == GSSContext.DEFAULT_LIFETIME)
            return maxLife;

        if (desiredLife < 0)
            I18NException.throwGSSException(11, 0, decrypt(""));

        return Math.min(desiredLife, maxLife);
    }

    /**
     * Example: startTime 1000, lifetime 3600 and a current time of 4000 leave 600 seconds; at 5000
     * the result is clamped to 0, which isExpired treats as expired.
     */
    private int getRemainingLifetime()
    {
        long retVal;

        // An indefinite lifetime is returned as is, because adding it to startTime would overflow.
        if (lifetime == GSSContext.INDEFINITE_LIFETIME)
            return GSSContext.INDEFINITE_LIFETIME;
        else {
            long now = System.currentTimeMillis() / 1000;
            retVal = startTime + lifetime - now;
            if (retVal < 0)
                retVal = 0;
            return (int)retVal;
        }
    }

    /**
     * Builds a localized summary from the getters, and any error that escapes a step switches the
     * whole result to a fallback string.
     */
    public String toString()
    {

        String result = null;

        try {

            String fallbackStr;

            PropertyResource res = PropertyResource.getGeneralInstance();

            fallbackStr = res.getString(decrypt(""));

            String source = fallbackStr;

            // A missing credential leaves the fallback text in place of the source name.
            if (credentialImpl != null)
                source = credentialImpl.getName().toString();

            // On a context that is disposed or not yet set up, this call throws and sends the
            // method into its outer catch.
            GSSName tName = getTargName();
            String acceptor = fallbackStr;

            if (tName != null)
                acceptor = tName.toString();

            String stateStr = null;

            // The setup check comes first, so any context whose mechanism context has been created
            // reports that state, and the established check is consulted only otherwise.
            if (setupDone == initiateOnly)
                stateStr = res.getString(decrypt(""));
            else if (isEstablished())
                stateStr = res.getString(decrypt(""));
            else
                stateStr = res.getString(decrypt(""));

            String lifetimeStr = null;

            if (lifetime == GSSContext.INDEFINITE_LIFETIME)
                lifetimeStr = res.getString(decrypt(""));
            else if (lifetime > 0)
                lifetimeStr = res.getFormattedString(decrypt(""),
                    new Integer [] {new Integer(lifetime)});
            else
                lifetimeStr = res.getString(decrypt(""));

            String readString = null;
            if (isProtReady())
                readString = res.getString(decrypt(""));
            else
                readString = res.getString(decrypt(""));

            String yStr = res.getString(decrypt(""));
            String nStr = res.getString(decrypt(""));

            String confString = null;
            if (getConfState())
                confString = yStr;
            else
                confString = nStr;

            String credDelegString = null;
            if (getCredDelegState())
                credDelegString = yStr;
            else
                credDelegString = nStr;

            String integString = null;
            if (getIntegState())
                integString = yStr;
            else
                integString = nStr;

            String mutualAuthString = null;
            if (getMutualAuthState())
                mutualAuthString = yStr;
            else
                mutualAuthString = nStr;

            String replayString = null;
            if (getReplayDetState())
                replayString = yStr;
            else
                replayString = nStr;

            String sequenceString = null;
            if (getSequenceDetState())
                sequenceString = yStr;
            else
                sequenceString = nStr;

            // For an initiator getDelegCred always throws, so this inner catch substitutes the
            // fallback without failing the whole summary.
            String delegCredStr = null;
            try {
                GSSCredential dC = getDelegCred();
                if (dC != null)
                    delegCredStr = dC.toString();
                if (delegCredStr == null)
                    delegCredStr = res.getString(decrypt(""));
            } catch (Exception e) {
                delegCredStr = fallbackStr;
            }

            String info2 = res.getFormattedString(decrypt(""),
                new Object [] {source, acceptor, stateStr, lifetimeStr,
                    readString, confString, credDelegString, integString,
                    mutualAuthString, replayString});

            info2 += res.getFormattedString(decrypt(""),
                new Object [] {sequenceString, delegCredStr});

            result = info2;
        } catch (Exception e) {
            debug.out(4, decrypt("") + e.toString());
            e.printStackTrace();
            result = decrypt("");
        }
        return result;
    }

    /**
     * Keeps the credential's mechanisms in their order, skipping SPNEGO; duplicates are not
     * removed, and a null mechanism array gives an empty list.
     */
    private LinkedList collectMechs(GSSCredential fromCred)
        throws GSSException
    {

        LinkedList collected = new LinkedList ();

        Oid [] credMechs = null;

        try {
            credMechs = fromCred.getMechs();
        } catch (GSSException e) {
            throw e;
        }

        if (credMechs != null) {
            for (int i = 0; i < credMechs.length; i++) {
                if (!credMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
                    collected.addLast(credMechs[i]);
            }
        }
        return collected;
    }

    /**
     * Example: a credential with {A, SPNEGO} and a manager offering {B, A} yields {A, B}, with
     * credential mechanisms first and manager additions appended.
     */
    private Oid [] buildNegMechs(GSSCredential cred)
        throws GSSException
    {
        LinkedList collected = collectMechs(cred);

        Oid [] managerMechs = null;

        managerMechs = manager.getMechs();

        if (managerMechs != null) {
            for (int i = 0; i < managerMechs.length; i++) {
                if (!collected.contains(managerMechs[i])
                    && !managerMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
                    collected.addLast(managerMechs[i]);
            }
        }

        Oid [] tempM = new Oid [collected.size()];

        // An empty list yields a zero-length array and not null.
        if (tempM.length > 0)
            collected.toArray(tempM);

        // Builds the debug listing only when debug level 4 is enabled.
        if (debug.on(4)) {

            StringBuffer buf = new StringBuffer();
            buf.append(decrypt(""));

            for (int i = 0; i < tempM.length; i++) {
                buf.append(decrypt("") +
                    tempM[i].toString() + "\n");
            }

            debug.out(4, buf.toString());
        }

        return tempM;
    }

    // XORs each character with a repeating five-character key.
    private static String decrypt(String stringToDecrypt)
    {
        char [] chars = stringToDecrypt.toCharArray();

        int length = chars.length;
        int index = 0;
        // For more than one character the loop starts with an end check; a single character goes
        // straight to its transform.
        boolean checkEnd = length > 1 ? true : false;

        // Each outer pass either tests index against length or transforms one character, and after
        // each transform it sets checkEnd so the next pass tests the end.
        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String (chars);
                }

                checkEnd = false;
                continue;
            }

            int pos = index;
            while (true) {

                switch (index % 5) {

                case 0:
                    chars[pos] ^= '8';
                    break;

                case 1:
                    chars[pos] ^= 'r';
                    break;

                case 2:
                    chars[pos] ^= '|';
                    break;

                case 3:
                    chars[pos] ^= 'p';
                    break;

                default:
                    chars[pos] ^= ')';
                }
                index++;

                // For any non-empty input the inner loop runs once and breaks, so pos is not
                // reassigned.
                if (length != 0) {
                    checkEnd = true;
                    break;
                }
                pos = length;
            }
        }
    }
}
