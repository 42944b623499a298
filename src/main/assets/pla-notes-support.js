/*
 * PLA note editor page (PLANotesView): the bridge to the app's NotesViewJavaInterface (registered as
 * PLAndroidApp) and the editable content, the element #plaEditableDiv that the app wraps around the note.
 */
var planotes = window.planotes || {};

(function (ns) {
    'use strict';

    ns.app = function () {
        return (typeof PLAndroidApp !== 'undefined') ? PLAndroidApp : null;
    };

    ns.debug = function (message) {
        var app = ns.app();
        if (app) {
            app.jsDebug(String(message));
        }
    };

    ns.error = function (message) {
        var app = ns.app();
        if (app) {
            app.jsError(String(message));
        }
    };

    ns.editableDiv = function () {
        return document.getElementById('plaEditableDiv');
    };

    /** Sends the note's current HTML to the app, which saves it. */
    ns.getPlaEditableContent = function () {
        var app = ns.app();
        var div = ns.editableDiv();
        if (app) {
            app.lastEditedContentReceived(div ? div.innerHTML : document.body.innerHTML);
        }
    };

    document.addEventListener('DOMContentLoaded', function () {
        var style = document.createElement('style');
        style.type = 'text/css';
        style.appendChild(document.createTextNode(
            '#plaEditableDiv { min-height: 90vh; outline: none; -webkit-user-select: text; }\n' +
            '.hly { background-color: #fff176; } .hlg { background-color: #a5d6a7; } ' +
            '.hlo { background-color: #ffcc80; } .hlb { background-color: #90caf9; } .hlf { background-color: #f48fb1; }'));
        (document.head || document.documentElement).appendChild(style);
        var app = ns.app();
        if (app) {
            app.setContentWidth(document.documentElement.scrollWidth);
        }
    });
}(planotes));
