// Stand-in for the Flickr SDK's REST transport: handed to Flickr, which does its work locally.
package com.gmail.yuyang226.flickr;

public class REST {
}
