/*
 * Provides stateless static helpers, each bundling two or three steps: registering algorithm names
 * on a BouncyCastle ConfigurableProvider, building strings with StringBuilder, reading typed
 * elements out of an ASN.1 sequence, and small integer arithmetic. Several helpers write into a
 * StringBuilder the caller passes in, and the caller still sees those appended characters
 * afterwards. Others register an algorithm and then return a new builder for the caller's next
 * name.
 */
package me.didit.sdk.features.kyb.components;

import runtime.GroupStore;
import runtime.SecondaryValue;
import runtime.Updater;

import android.util.Log;

import java.io.IOException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import model.PrimaryValue;

import node.NodeAction;
import node.NodeActions;

import okio.Path;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jcajce.provider.asymmetric.EC;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.util.Arrays;

public abstract class CryptoHelpers {

    /**
     * Stores primary through provider and then secondary through provider2, in that order. It
     * returns NodeActions.defaultAction whatever the stored values are.
     */
    public static NodeAction registerDualAlgorithms(GroupStore provider, PrimaryValue primary,
                                                    GroupStore provider2, SecondaryValue secondary) {
        Updater.set(provider, NodeActions.primarySetter, primary);
        Updater.set(provider2, NodeActions.secondarySetter, secondary);
        return NodeActions.defaultAction;
    }

    /**
     * Calls endGroup(false), then startGroup(i), then readValue, in that order, and returns the
     * value that was read.
     */
    public static Object prepareAndRead(GroupStore self, int i) {
        self.endGroup(false);
        self.startGroup(i);
        return self.readValue();
    }

    /**
     * Registers str under the key str2, then returns str3 followed by the OID's dotted form. For
     * example, a prefix "X." with OID 1.2.3 gives "X.1.2.3".
     */
    public static String addAlgorithmAndBuildOid(ConfigurableProvider configurableProvider, String str,
                                                 String str2, String str3, ASN1ObjectIdentifier aSN1ObjectIdentifier) {
        configurableProvider.addAlgorithm(str, str2);
        return new StringBuilder(str3).append(aSN1ObjectIdentifier).toString();
    }

    public static StringBuilder newBuilderWithInt(String s1, int i, String s2) {
        return new StringBuilder(s1).append(i).append(s2);
    }

    /**
     * intern returns a shared canonical instance for equal identifiers. A malformed identifier
     * string makes the constructor throw.
     */
    public static ASN1ObjectIdentifier newObjectIdentifier(String oid) {
        return new ASN1ObjectIdentifier(oid).intern();
    }

    /**
     * Appends to the caller's builder and returns its whole contents, including any earlier text.
     * A null message appends "null".
     */
    public static String appendIoMessage(IOException e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String appendExceptionText(Exception e, StringBuilder sb) {
        sb.append(e.toString());
        return sb.toString();
    }

    /**
     * Both registrations share the single EC.generalEcAttributes map, and that same map is
     * returned.
     */
    public static Map addEcAlgorithms(String s1, String s2, String s3,
                                      String s4, ConfigurableProvider provider) {
        provider.addAlgorithm(s1, s2, EC.generalEcAttributes);
        provider.addAlgorithm(s3, s4, EC.generalEcAttributes);
        return EC.generalEcAttributes;
    }

    /**
     * Any non-null argument throws ClassCastException. Null returns without effect.
     */
    public static void throwIfNotNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    public static String concatIntAndString(int i, String prefix) {
        return new StringBuilder(prefix).append(i).toString();
    }

    /**
     * s2 is the log tag. The message is s followed by i, so s "code " with i 7 logs "code 7".
     */
    public static void logError(String s, int i, String s2) {
        Log.e(s2, new StringBuilder(s).append(i).toString());
    }

    public static String concatIoException(String prefix, IOException e) {
        return new StringBuilder(prefix).append(e).toString();
    }

    public static String concatParamSpec(String prefix, AlgorithmParameterSpec spec) {
        return new StringBuilder(prefix).append(spec).toString();
    }

    public static String appendSequenceSize(ASN1Sequence seq, StringBuilder sb) {
        sb.append(seq.size());
        return sb.toString();
    }

    public static String concatOid(String prefix, ASN1ObjectIdentifier oid) {
        return new StringBuilder(prefix).append(oid).toString();
    }

    /**
     * Uses int arithmetic, so a sum past Integer.MAX_VALUE wraps around to a negative number.
     */
    public static int sumFourInts(int i, int i2, int i3, int i4) {
        return i + i2 + i3 + i4;
    }

    public static String appendTagNumber(ASN1TaggedObject obj, StringBuilder sb) {
        sb.append(obj.getTagNo());
        return sb.toString();
    }

    public static String concatOidAndSuffix(String prefix, ASN1ObjectIdentifier oid, String suffix) {
        return new StringBuilder(prefix).append(oid).append(suffix).toString();
    }

    public static String concatParamClassName(String prefix, CipherParameters params) {
        return prefix.concat(params.getClass().getName());
    }

    /**
     * Appends the OID to sb and registers s1 under the resulting string. sb keeps the OID, and a
     * new builder starting with s2 is returned. appendOidAndAddWithPrefix does the same work.
     */
    public static StringBuilder appendOidAndAddReturnBuilder(String s1, String s2,
                                                             StringBuilder sb, ASN1ObjectIdentifier oid, ConfigurableProvider provider) {
        sb.append(oid);
        provider.addAlgorithm(sb.toString(), s1);
        return new StringBuilder().append(s2);
    }

    /**
     * Integer division truncates toward zero, so (10 - 3) / 2 + 1 gives 4. An i3 of zero throws
     * ArithmeticException.
     */
    public static int scaleAndOffset(int i, int i2, int i3, int i4) {
        return ((i - i2) / i3) + i4;
    }

    /**
     * The octets are cloned, so the caller may change the returned array without touching the
     * sequence. An element that is not an octet string makes getInstance throw.
     */
    public static byte[] getOctetsAt(ASN1Sequence seq, int i) {
        return Arrays.clone(ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets());
    }

    public static String appendKeyClassAndSuffix(Key key, StringBuilder sb, String suffix) {
        sb.append(key.getClass());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The registered value is s1 and s2 joined, so s1 "A" with s2 "B" maps s3 to "AB".
     */
    public static StringBuilder addConcatAlgorithm(String s1, String s2,
                                                   String s3, String s4, ConfigurableProvider provider) {
        provider.addAlgorithm(s3, s1 + s2);
        return new StringBuilder(s4);
    }

    public static StringBuilder appendOidAndAddWithPrefix(String s1, String s2,
                                                          StringBuilder sb, ASN1ObjectIdentifier oid, ConfigurableProvider provider) {
        sb.append(oid);
        provider.addAlgorithm(sb.toString(), s1);
        return new StringBuilder(s2);
    }

    public static StringBuilder addAlgorithmToBuilder(ConfigurableProvider provider, String s1,
                                                      String s2, String s3) {
        provider.addAlgorithm(s1, s2);
        return new StringBuilder(s3);
    }

    /**
     * intValueExact throws ArithmeticException when the encoded integer does not fit in an int.
     */
    public static int getIntegerAt(ASN1Sequence seq, int i) {
        return ASN1Integer.getInstance(seq.getObjectAt(i)).intValueExact();
    }

    /**
     * Computes b * a + c + d in long arithmetic, with wrap on overflow. For example, a 3, b 4, c 5
     * and d 6 give 23.
     */
    public static long multiplyAddLongs(long a, long b, long c, long d) {
        return (b * a) + c + d;
    }

    public static String concatPath(Path path, String prefix) {
        return new StringBuilder(prefix).append(path).toString();
    }

    /**
     * The caller's sb keeps the appended OID after the call.
     */
    public static void appendOidAndAddAlgorithm(StringBuilder sb, ASN1ObjectIdentifier oid,
                                                ConfigurableProvider provider, String value) {
        sb.append(oid);
        provider.addAlgorithm(sb.toString(), value);
    }
}
