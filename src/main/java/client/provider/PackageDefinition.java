/*
 * Holds the package name that prefixes the content provider authority.
 */
package client.provider;

public class PackageDefinition {
    public static final String PACKAGE_DEFINITION = "net.airlinktt.mobile.internettv";
}
