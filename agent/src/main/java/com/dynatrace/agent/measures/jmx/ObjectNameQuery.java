/*
 * Describes an ObjectName pattern made of a domain pattern, required key properties with optional
 * wildcard values, a flag allowing extra properties, and a list of forbidden keys. ObjectNames are
 * tested against it with its own wildcard matcher instead of JMX pattern matching. The constructor
 * rejects queries that cannot match, as well as wildcard keys. matches checks the domain, the
 * property count, each required value and finally the forbidden keys. toString renders the query
 * in ObjectName syntax without the forbidden keys, and toObjectName parses that text, returning
 * null when value patterns are unsupported and the query contains one.
 */
package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Represents an ObjectName query that does not need to match the query precisely.
 */
@GraalNativeInitializeAtBuildTime
public final class ObjectNameQuery {
    final public static boolean OBJECT_NAME_SUPPORTS_PATTERNS = checkIfObjectNameSupportsPatterns();   //checked by trying to construct an ObjectName containing a property value pattern
    
    private final String domainPattern;
    /**
     * A null, empty or '*' value accepts any value of a present key.
     */
    private final Map<String, String> requiredKeyProperties;
    private final boolean allowAdditionalProperties;
    /**
     * May be null, meaning no key is forbidden; a candidate carrying any listed key fails even if
     * everything else matches.
     */
    private final List<String> unallowedKeys;
    
    /**
     * 0 means not yet computed; a real hash of 0 is simply recomputed on every call.
     */
    private int cachedHashCode;
    
    /**
     * A null map is kept as an empty one. Rejects queries with no required properties and no
     * additional ones, and wildcard characters in keys.
     */
    public ObjectNameQuery(String domainPattern, Map<String, String> requiredKeyProperties, boolean allowAdditionalProperties, List<String> unallowedKeys) {
        this.domainPattern = domainPattern;
        
        if (requiredKeyProperties == null) {
            requiredKeyProperties = Collections.emptyMap();
        }
        this.requiredKeyProperties = requiredKeyProperties;
        
        // An ObjectName always has at least one key property, so an empty required map that allows
        // no extras could never match.
        if (requiredKeyProperties.isEmpty() && !allowAdditionalProperties) {
            throw new IllegalArgumentException("This query could never match. Requires at least one specific key property or allowing additional ones");
        }
        
        for (String key : requiredKeyProperties.keySet()) {
            if (key.contains("*") || key.contains("?")) {
                throw new IllegalArgumentException("Wildcards are currently not allowed in property keys");
            }
        }
        
        this.allowAdditionalProperties = allowAdditionalProperties;
        this.unallowedKeys = unallowedKeys;
    }
    
    /**
     * Example: with domain 'java.lang', required {type=Memory*} and extras allowed,
     * java.lang:type=MemoryPool,name=Eden matches. java.lang:name=Eden does not, because a missing
     * required key fails at once.
     */
    public boolean matches(ObjectName matchCandidate) {
        if (!wildmatch(domainPattern, matchCandidate.getDomain())) return false;
        
        Map<String, String> patternProperties = this.requiredKeyProperties;
        
        // No need to copy anything here, but we are obliged to never run modifying operations on this map
        Map<String, String> matchCandidateProperties = matchCandidate.getKeyPropertyList();
        
        // Without extras the sizes must be equal; together with every required key being present,
        // this makes the key sets identical.
        if (!allowAdditionalProperties && patternProperties.size() != matchCandidateProperties.size()) return false;
        for (Map.Entry<String, String> entry : patternProperties.entrySet()) {
            String patternKey = entry.getKey();
            String patternValue = entry.getValue();
            String matchCandidateValue = matchCandidateProperties.get(patternKey);
            
            if (matchCandidateValue == null) return false;
            
            // For these values only the key has to exist.
            if (patternValue == null || patternValue.isEmpty() || patternValue.equals("*")) continue;
            
            // Literal values are compared exactly against the raw candidate value, so quotes and
            // backslashes are not stripped on either side.
            if (isLiteral(patternValue)) {
                if (patternValue.equals(matchCandidateValue)) continue;
                
                return false;
            }
            
            // Values with an unescaped wildcard are passed to wildmatch against the raw candidate
            // value.
            if (wildmatch(patternValue, matchCandidateValue)) continue;
            
            return false;
        }
        
        if (unallowedKeys != null) {
            for (String unallowedKey : unallowedKeys) {
                if (matchCandidateProperties.containsKey(unallowedKey)) return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns false if pattern contains '*' or '?' that is not escaped by '\' inside a quoted value.
     * Otherwise returns true.
     */
    private static boolean isLiteral(String pattern) {
        final boolean isQuoted = pattern.startsWith("\"") && pattern.endsWith("\"");
        
        for (int i = 0; i < pattern.length(); ++i) {
            final char ch = pattern.charAt(i);
            
            switch (ch) {
            case '*':
            case '?':
                return false;
            case '\\':
                // Inside a quoted value the character after a backslash is skipped, so a star
                // written as backslash-star counts as literal; outside quotes no character is
                // skipped.
                if (isQuoted) ++i;
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Matches str against pattern, where '*' matches any sequence of characters and '?' matches any single character.
     */
    public static boolean wildmatch(String pattern, String str) {
        int strlen = str.length();
        int patlen = pattern.length();
        int pati = 0;
        int stri = 0;
        int starpati = -1;
        int starstri = -1;
        while (true) {
            if (pati < patlen) {
                char patc;
                switch (patc = pattern.charAt(pati)) {
                    case '*':
                        pati++;
                        starpati = pati;
                        starstri = stri;
                        continue;
                    case '?':
                        // '?' never matches past the end of str; the break falls through to
                        // backtracking.
                        if (stri == strlen) break;
                        stri++;
                        pati++;
                        continue;
                    default:
                        if ((stri < strlen) && (str.charAt(stri) == patc)) {
                            stri++;
                            pati++;
                            continue;
                        }
                        break;
                }
            } else if (stri == strlen) {
                return true;
            }
            // With no earlier star, or once the star has already absorbed the rest of str, no
            // retry is left.
            if ((starpati < 0) || (starstri == strlen)) return false;
            pati = starpati;
            starstri++;
            stri = starstri;
        }
    }


    /**
     * Uses the same four fields as equals, so equal queries get equal hashes; the result is cached
     * in cachedHashCode.
     */
    @Override
    public int hashCode() {
        int result = this.cachedHashCode;
        if (result == 0) {
            final int prime = 31;
            result = 1;
            result = prime * result + (allowAdditionalProperties ? 1231 : 1237);
            result = prime * result + ((domainPattern == null) ? 0 : domainPattern.hashCode());
            result = prime * result + ((requiredKeyProperties == null) ? 0 : requiredKeyProperties.hashCode());
            result = prime * result + ((unallowedKeys == null) ? 0 : unallowedKeys.hashCode());
            this.cachedHashCode = result;
        }
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObjectNameQuery other = (ObjectNameQuery) obj;
        if (allowAdditionalProperties != other.allowAdditionalProperties)
            return false;
        if (domainPattern == null) {
            if (other.domainPattern != null)
                return false;
        } else if (!domainPattern.equals(other.domainPattern))
            return false;
        if (requiredKeyProperties == null) {
            if (other.requiredKeyProperties != null)
                return false;
        } else if (!requiredKeyProperties.equals(other.requiredKeyProperties))
            return false;
        if (unallowedKeys == null) {
            if (other.unallowedKeys != null)
                return false;
        } else if (!unallowedKeys.equals(other.unallowedKeys))
            return false;
        return true;
    }


    /**
     * Tries to parse the pattern query as Java ObjectName. Returns null if ObjectName patterns are not supported and this query contains one.
     */
    public ObjectName toObjectName() {
        // Any parse failure is rethrown as an unchecked RuntimeException, so callers handle no
        // checked exception.
        if (!OBJECT_NAME_SUPPORTS_PATTERNS && isPattern()) return null;
        
        try {
            return new ObjectName(toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Only '*' counts here; a '?' without a '*' does not make toObjectName return null.
     */
    private boolean isPattern() {
        for (String value : requiredKeyProperties.values()) {
            if (value.contains("*")) return true;
        }

        return false;
    }
    
    /**
     * Generates an ObjectName String literal according to the ObjectName format specification.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(domainPattern);
        sb.append(":");
        boolean hasProperties = false;
        for (Map.Entry<String, String> entry : requiredKeyProperties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (value != null && !value.isEmpty()) {
                if (hasProperties) {
                    sb.append(",");
                }
                sb.append(key).append("=");
                sb.append(value);
                hasProperties = true;
            }
        }
        if (allowAdditionalProperties) {
            if (hasProperties) {
                sb.append(",*");
            } else {
                sb.append("*");
            }
        }

        return sb.toString();
    }

    /**
     * Any Throwable from the constructor counts as no support, so this probe cannot make the class
     * fail to initialize.
     */
    private static boolean checkIfObjectNameSupportsPatterns() {
        try {
            new ObjectName("a:a=*");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
