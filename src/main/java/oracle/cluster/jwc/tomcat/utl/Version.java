/*
 * Holds a version string that must belong to a fixed supported set, rejecting anything else at
 * construction, and gives value equality based on that string.
 */
package oracle.cluster.jwc.tomcat.utl;

import java.util.HashSet;
import java.util.Set;

/**
 * Representation of the Version of classes in JWC. The class enforce the supported versions.
 */
public class Version {
    
    private static final String S_VER = "18.0.0.0.0";
    
    // Default version
    private final static String S_DEF_VERSION = "18.0.0.0.0";
    
    // Supported versions
    private final static Set<String> S_SUPPORTED_VERSIONS;
    
    static {
        // The set holds only S_VER, so each constructor accepts exactly that one string.
        S_SUPPORTED_VERSIONS = new HashSet<String>();
        S_SUPPORTED_VERSIONS.add(S_VER);
    }

    private final String m_version;

    /**
     * Constructor with the default version.
     */
    public Version() {
        m_version = S_DEF_VERSION;
        assertSupportedVersion();
    }

    /**
     * Constructor with specific version.
     * @param version version for the instance.
     */
    public Version(final String version) {
        // A null argument is also rejected, since HashSet.contains(null) is false for this set.
        m_version = version;
        assertSupportedVersion();
    }
    
    private void assertSupportedVersion(){
        // Runs in both constructors, so no Version instance exists with an unsupported string.
        if(!S_SUPPORTED_VERSIONS.contains(m_version))
            throw new IllegalArgumentException("Invalid Version");
    }

    @Override
    public String toString(){
        return m_version;
    }
    
    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        // With prime 31 and start 1 the hash is 31 + m_version.hashCode(), consistent with equals,
        // which compares only the string.
        result = prime * result + ((m_version == null) ? 0 : m_version.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj){
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        // instanceof also accepts subclasses of Version.
        if(!(obj instanceof Version))
            return false;
        Version other = (Version)obj;
        if(m_version == null){
            if(other.m_version != null)
                return false;
        }else if(!m_version.equals(other.m_version))
            return false;
        return true;
    }
}
