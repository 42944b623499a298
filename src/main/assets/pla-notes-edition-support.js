/*
 * PLA note editor page: selection and styling, driven by PLANotesView (planotes.edition.*). Touches
 * come from the app in CSS pixels of the visible area (startTouch, longTouch, setStartPos,
 * setEndPos). The page reports to the app's NotesViewJavaInterface (PLAndroidApp):
 *  - selectionChanged(serializedRange, text, boundsJson, boundsJson, '') with the selection's bounds
 *    in document CSS pixels, from which the app places its selection handles
 *  - selectionHandleBoundsChanged(boundsJson) when the app asks again (getJsonHandleBounds)
 *  - endSelectionMode() when a tap clears the selection.
 * Styles are applied with the editing commands of the contenteditable element; highlights are
 * spans of class hly, hlg, hlo, hlb or hlf, made with a rangy class applier.
 */
var planotes = window.planotes || {};

planotes.edition = (function (ns) {
    'use strict';

    var HIGHLIGHTS = ['hly', 'hlg', 'hlo', 'hlb', 'hlf'];
    var COMMANDS = {
        bold: ['bold'], italic: ['italic'], underlined: ['underline'],
        fontr: ['foreColor', '#d32f2f'], fontg: ['foreColor', '#388e3c'],
        fonty: ['foreColor', '#f9a825'], fontb: ['foreColor', '#1976d2'],
        justify: ['justifyFull'], align_left: ['justifyLeft'],
        uli: ['insertUnorderedList'], oli: ['insertOrderedList']
    };

    var appliers = null;
    var lastTouch = {x: 0, y: 0};
    var inSelectionMode = false;

    function getAppliers() {
        if (!appliers) {
            rangy.init();
            appliers = {};
            HIGHLIGHTS.forEach(function (name) {
                appliers[name] = rangy.createClassApplier(name, {normalize: true});
            });
        }
        return appliers;
    }

    function boundsJson(range) {
        var rect = range.nativeRange ? range.nativeRange.getBoundingClientRect() : range.getBoundingClientRect();
        return JSON.stringify({
            left: Math.round(rect.left + window.pageXOffset),
            top: Math.round(rect.top + window.pageYOffset),
            right: Math.round(rect.right + window.pageXOffset),
            bottom: Math.round(rect.bottom + window.pageYOffset)
        });
    }

    function caretAt(x, y) {
        if (document.caretRangeFromPoint) {
            return document.caretRangeFromPoint(x, y);
        }
        var pos = document.caretPositionFromPoint ? document.caretPositionFromPoint(x, y) : null;
        if (!pos) {
            return null;
        }
        var range = document.createRange();
        range.setStart(pos.offsetNode, pos.offset);
        return range;
    }

    function reportSelection() {
        rangy.init();
        var app = ns.app();
        var sel = rangy.getSelection();
        if (!app || sel.rangeCount === 0) {
            return;
        }
        var range = sel.getRangeAt(0);
        var serialized = '';
        try {
            serialized = rangy.serializeSelection(sel, true);
        } catch (e) {
            ns.error('serializeSelection: ' + e);
        }
        var bounds = boundsJson(range);
        inSelectionMode = !sel.isCollapsed;
        app.selectionChanged(serialized, sel.toString(), bounds, bounds, '');
    }

    /* Puts back the selection the app holds (its serialized range), when it is still valid. */
    function restore(serializedRange) {
        rangy.init();
        if (serializedRange && rangy.canDeserializeSelection(serializedRange)) {
            rangy.deserializeSelection(serializedRange);
        }
        return rangy.getSelection();
    }

    function afterEdition() {
        var sel = rangy.getSelection();
        if (sel.rangeCount > 0) {
            reportSelection();
        }
    }

    return {
        startTouch: function (x, y, notInSelectionMode) {
            lastTouch = {x: x, y: y};
            if (notInSelectionMode === 0 && inSelectionMode) {
                // A new touch while selecting: the app ends the mode on a short tap.
                inSelectionMode = false;
            }
        },

        /** Selects the word under the last touch. */
        longTouch: function () {
            getAppliers();
            var caret = caretAt(lastTouch.x, lastTouch.y);
            if (!caret) {
                return;
            }
            var range = rangy.createRange();
            range.setStart(caret.startContainer, caret.startOffset);
            range.collapse(true);
            range.expand('word');
            rangy.getSelection().setSingleRange(range);
            reportSelection();
        },

        setStartPos: function (x, y) {
            rangy.init();
            var caret = caretAt(x, y);
            var sel = rangy.getSelection();
            if (caret && sel.rangeCount > 0) {
                var range = sel.getRangeAt(0);
                range.setStart(caret.startContainer, caret.startOffset);
                sel.setSingleRange(range);
                reportSelection();
            }
        },

        setEndPos: function (x, y) {
            rangy.init();
            var caret = caretAt(x, y);
            var sel = rangy.getSelection();
            if (caret && sel.rangeCount > 0) {
                var range = sel.getRangeAt(0);
                range.setEnd(caret.startContainer, caret.startOffset);
                sel.setSingleRange(range);
                reportSelection();
            }
        },

        getJsonHandleBounds: function () {
            rangy.init();
            var app = ns.app();
            var sel = rangy.getSelection();
            if (app && sel.rangeCount > 0) {
                app.selectionHandleBoundsChanged(boundsJson(sel.getRangeAt(0)));
            }
        },

        clearSelection: function () {
            inSelectionMode = false;
            rangy.init();
            rangy.getSelection().removeAllRanges();
        },

        /** Applies a style token (bold, fontr, hly, uli, ...) to the selection. */
        performPersistentEdition: function (serializedRange, style) {
            try {
                var sel = restore(serializedRange);
                if (HIGHLIGHTS.indexOf(style) >= 0) {
                    var apps = getAppliers();
                    HIGHLIGHTS.forEach(function (name) {
                        if (name !== style) {
                            apps[name].undoToSelection(sel);
                        }
                    });
                    apps[style].applyToSelection(sel);
                } else if (COMMANDS[style]) {
                    document.execCommand('styleWithCSS', false, true);
                    document.execCommand(COMMANDS[style][0], false, COMMANDS[style][1] || null);
                }
                afterEdition();
            } catch (e) {
                ns.error('performPersistentEdition: ' + e);
            }
        },

        /** Removes the highlights from the selection. */
        removePersistentEdition: function (serializedRange) {
            var sel = restore(serializedRange);
            var apps = getAppliers();
            HIGHLIGHTS.forEach(function (name) {
                apps[name].undoToSelection(sel);
            });
            afterEdition();
        },

        /** Removes the font styles and highlights from the selection. */
        removeStyling: function () {
            var apps = getAppliers();
            var sel = rangy.getSelection();
            HIGHLIGHTS.forEach(function (name) {
                apps[name].undoToSelection(sel);
            });
            document.execCommand('removeFormat', false, null);
            afterEdition();
        },

        insertTextFromClipboard: function (text) {
            document.execCommand('insertText', false, text);
        },

        insertHtmlFromClipboard: function (html) {
            document.execCommand('insertHTML', false, html);
        }
    };
}(planotes));
