package unnamed;

/**
 * The extensions known while parsing; an extension schema looks them up in it.
 */
public class ExtensionRegistryLite {
}
