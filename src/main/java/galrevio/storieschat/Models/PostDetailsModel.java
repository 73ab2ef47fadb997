/*
 * Wraps a single PostModelInfo in data, with a success flag.
 */
package galrevio.storieschat.Models;

public class PostDetailsModel {
    public boolean success;
    public PostModelInfo data;
}
