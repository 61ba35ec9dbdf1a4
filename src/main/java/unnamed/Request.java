package unnamed;

/**
 * The input a result source resolves.
 */
public class Request {
}
