/*
 * Names the three kinds of listing item: sounds, actors and movies.
 */
package pelroto.audiolab;

public enum Type
{
    Sound, Actor, Movie
}
