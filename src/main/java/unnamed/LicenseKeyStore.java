/*
 * Each call allocates a new zero-length array, so callers never share one instance.
 */
package unnamed;

/**
 * Knox 라이선스 키 보관소. 이 빌드에는 키가 없다: 어떤 키 데이터도 두지 않고, decode 는 아무것도 풀지 않는다.
 */
public class LicenseKeyStore {
    public Object getBackwardsCompatibleKeyData() { return new byte[0]; }
    public Object getElmKeyData() { return new byte[0]; }
    public Object getKlmKeyData() { return new byte[0]; }
    public byte[] decode(Object keyData) { return new byte[0]; }
}
