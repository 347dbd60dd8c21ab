/*
 * Enumerates request kinds, each carrying the integer code getCode returns, from 0 to 2.
 */
package velverix.model;

public enum RequestType{
        NO_UrlType(0),
        GET_UrlType(1),
        POST_UrlType(2);
        private final int code;
        RequestType(int code){ this.code = code; }
        public int getCode(){ return this.code; }
    }
