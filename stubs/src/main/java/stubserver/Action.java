// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

/** One {@code <Action>.do}: replies to its methods (null = unknown method). */
interface Action {
    /** A JSON reply (Map / List) or a {@link Reply.Html} page; may throw {@link Reply.Fail}. Called holding db's lock. */
    Object handle(String method, Req r, Db db);
}
