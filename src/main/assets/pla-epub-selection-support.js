/*
 * PLA reader pages: text selection and persistent highlights, built on rangy (core, serializer,
 * classapplier, textrange, highlighter). The app's PLAWebView calls plaepub.selection.*; the page
 * reports to the app's WebViewJavaInterface (PLAndroidApp):
 *  - selectionChanged(serializedRange, text, boundsJson, boundsJson, types of the highlights met)
 *  - endSelectionMode() when the selection is gone
 *  - updateCurrentSerializedHighlights(serializedRange, serializedHighlights, boundsJson, type, id)
 *    after each change of the highlights; the id is given for a highlight just made for a note
 *  - openUserNote(serializedRange, serializedHighlights, boundsJson, boundsJson, type, id) when a
 *    highlight that carries a note is tapped.
 * Highlights serialize as "type:textContent|start$end$id$type$..." (one record per highlight).
 */
var plaepub = window.plaepub || {};

plaepub.selection = (function (ns) {
    'use strict';

    var TYPES = ['yellow', 'green', 'blue', 'fucsia', 'uyellow', 'ugreen', 'ublue', 'ufucsia',
        'noteyhl', 'noteghl', 'notebhl', 'notefhl'];
    var COLOURS = {yellow: '#fff176', green: '#a5d6a7', blue: '#90caf9', fucsia: '#f48fb1'};
    var NOTE_ICON = 'content://dranerel.plandroid.epubsupport.contentProviders.PngFileContentProvider/note.png';

    var highlighter = null;
    var hadSelection = false;
    var reportTimer = null;

    function css() {
        var rules = [];
        Object.keys(COLOURS).forEach(function (name) {
            rules.push('.' + name + ' { background-color: ' + COLOURS[name] + '; }');
            rules.push('.u' + name + ' { border-bottom: 2px solid ' + COLOURS[name] + '; }');
            rules.push('.note' + name.charAt(0) + 'hl { background-color: ' + COLOURS[name] + '; }');
        });
        rules.push('.noteyhl, .noteghl, .notebhl, .notefhl { padding-right: 14px; background-image: url(' +
            NOTE_ICON + '); background-repeat: no-repeat; background-position: right top; background-size: 12px 12px; }');
        return rules.join('\n');
    }

    function getHighlighter() {
        if (!highlighter) {
            rangy.init();
            highlighter = rangy.createHighlighter(document, 'textContent');
            TYPES.forEach(function (type) {
                highlighter.addClassApplier(rangy.createClassApplier(type, {
                    ignoreWhiteSpace: true,
                    tagNames: ['span', 'a']
                }));
            });
        }
        return highlighter;
    }

    function boundsOf(range) {
        var rect = range.nativeRange ? range.nativeRange.getBoundingClientRect() : range.getBoundingClientRect();
        return JSON.stringify({
            left: Math.round(rect.left + window.pageXOffset),
            top: Math.round(rect.top + window.pageYOffset),
            right: Math.round(rect.right + window.pageXOffset),
            bottom: Math.round(rect.bottom + window.pageYOffset)
        });
    }

    function serializeSelection(sel) {
        try {
            return rangy.serializeSelection(sel, true);
        } catch (e) {
            ns.error('serializeSelection: ' + e);
            return '';
        }
    }

    function findHighlight(id) {
        var all = getHighlighter().highlights;
        for (var i = 0; i < all.length; i++) {
            if (String(all[i].id) === String(id)) {
                return all[i];
            }
        }
        return null;
    }

    function reportHighlights(serializedRange, type, id) {
        var app = ns.app();
        if (app) {
            app.updateCurrentSerializedHighlights(serializedRange || '', getHighlighter().serialize(), '',
                type || '', id === undefined || id === null ? '' : String(id));
        }
    }

    /** Sends the current selection to the app, or tells it that the selection is gone. */
    function reportSelection() {
        var app = ns.app();
        if (!app) {
            return;
        }
        rangy.init();
        var sel = rangy.getSelection();
        if (sel.rangeCount === 0 || sel.isCollapsed) {
            if (hadSelection) {
                hadSelection = false;
                app.endSelectionMode();
            }
            return;
        }
        hadSelection = true;
        var range = sel.getRangeAt(0);
        var types = getHighlighter().getHighlightsInSelection(sel).map(function (h) {
            return h.classApplier.className;
        });
        var bounds = boundsOf(range);
        app.selectionChanged(serializeSelection(sel), sel.toString(), bounds, bounds, types.join(','));
    }

    function onSelectionChange() {
        if (reportTimer) {
            clearTimeout(reportTimer);
        }
        reportTimer = setTimeout(reportSelection, 250);
    }

    /* A tap on a highlight that carries a note opens the note in the app. */
    function onClick(event) {
        var app = ns.app();
        if (!app || !highlighter) {
            return;
        }
        var sel = rangy.getSelection();
        if (sel.rangeCount > 0 && !sel.isCollapsed) {
            return;
        }
        var h = highlighter.getHighlightForElement(event.target);
        if (h && h.classApplier.className.indexOf('note') === 0) {
            event.preventDefault();
            var bounds = boundsOf(h.getRange());
            app.openUserNote('', highlighter.serialize(), bounds, bounds, h.classApplier.className, String(h.id));
        }
    }

    document.addEventListener('selectionchange', onSelectionChange);
    document.addEventListener('click', onClick, false);
    document.addEventListener('DOMContentLoaded', function () {
        ns.addStyle(css());
    });

    return {
        /** Reports the current selection (the app asks when the page's text selection starts). */
        reportSelection: reportSelection,

        /** Draws the page's stored highlights again. */
        restorePersistentHighlights: function (serializedHighlights) {
            try {
                var hl = getHighlighter();
                hl.removeAllHighlights();
                if (serializedHighlights) {
                    hl.deserialize(serializedHighlights);
                }
            } catch (e) {
                ns.error('restorePersistentHighlights: ' + e);
            }
        },

        /** Highlights the selection with the type ("yellow", "ublue", "noteyhl", ...) and reports it. */
        highlightSelection: function (type) {
            try {
                var hl = getHighlighter();
                var sel = rangy.getSelection();
                if (sel.rangeCount === 0 || sel.isCollapsed) {
                    return;
                }
                var serializedRange = serializeSelection(sel);
                var created = hl.highlightSelection(type, {exclusive: true});
                sel.removeAllRanges();
                hadSelection = false;
                var isNote = type.indexOf('note') === 0 && created.length > 0;
                reportHighlights(serializedRange, type, isNote ? created[0].id : '');
            } catch (e) {
                ns.error('highlightSelection: ' + e);
            }
        },

        /** Gives a highlight another type, keeping its id (and so its note). */
        changeHighlightType: function (id, type) {
            var h = findHighlight(id);
            var applier = getHighlighter().classAppliers[type];
            if (h && applier) {
                h.unapply();
                h.classApplier = applier;
                h.apply();
                reportHighlights('', type, '');
            }
        },

        removeHighlight: function (id) {
            var h = findHighlight(id);
            if (h) {
                getHighlighter().removeHighlights([h]);
                reportHighlights('', '', '');
            }
        },

        removeHighlightsFromSelection: function () {
            var hl = getHighlighter();
            var sel = rangy.getSelection();
            if (sel.rangeCount > 0 && !sel.isCollapsed) {
                hl.unhighlightSelection(sel);
                sel.removeAllRanges();
                hadSelection = false;
                reportHighlights('', '', '');
            }
        },

        clearSelection: function () {
            hadSelection = false;
            rangy.init();
            rangy.getSelection().removeAllRanges();
        }
    };
}(plaepub));
