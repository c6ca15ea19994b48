package client.provider;

public class FokusOnContentProvider {
    public static final String CONTENT_AUTHORITY =
            PackageDefinition.PACKAGE_DEFINITION + ".FokusOnContentProvider";

}
