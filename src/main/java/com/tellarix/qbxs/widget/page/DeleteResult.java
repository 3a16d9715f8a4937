package com.tellarix.qbxs.widget.page;

/**
 * Emitted once a book has been deleted; it carries nothing.
 */
public class DeleteResult {
}
