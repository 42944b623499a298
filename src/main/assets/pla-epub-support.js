/*
 * PLA reader pages (EPUB pages, Bible chapters, daily text, insight, About): the bridge to the app's
 * WebViewJavaInterface (registered as PLAndroidApp), scrolling to an element, and footnote links,
 * which open the app's footnote dialog instead of following the link.
 */
var plaepub = window.plaepub || {};

(function (ns) {
    'use strict';

    var OPS_NS = 'http://www.idpf.org/2007/ops';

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

    ns.addStyle = function (css) {
        var style = document.createElement('style');
        style.type = 'text/css';
        style.appendChild(document.createTextNode(css));
        (document.head || document.documentElement).appendChild(style);
    };

    /** Scrolls the page so that the element with this id is at the top. */
    ns.scrollToElement = function (id) {
        var element = document.getElementById(id);
        if (element) {
            element.scrollIntoView(true);
        } else {
            ns.debug('scrollToElement: no element ' + id);
        }
    };

    function epubType(element) {
        return element.getAttributeNS(OPS_NS, 'type') || element.getAttribute('epub:type') || '';
    }

    function isNoteRef(link) {
        return /(^|\s)noteref(\s|$)/.test(epubType(link));
    }

    /*
     * A footnote reference ("noteref" link) is sent to the app as "<file path>#<note id>": the app
     * reads the note from that file and shows it in its dialog.
     */
    function onClick(event) {
        var link = event.target;
        while (link && link.nodeName.toLowerCase() !== 'a') {
            link = link.parentNode;
        }
        var app = ns.app();
        if (!link || !app || !link.hash || !isNoteRef(link)) {
            return;
        }
        event.preventDefault();
        event.stopPropagation();
        var path = decodeURIComponent(link.pathname || window.location.pathname);
        app.showNoteRefDialog(path + '#' + link.hash.substring(1), 'noteref',
            link.textContent, link.getAttribute('href'));
    }

    document.addEventListener('click', onClick, true);

    document.addEventListener('DOMContentLoaded', function () {
        ns.addStyle('.highlightVerse { background-color: rgba(255, 213, 79, 0.45); }');
        var app = ns.app();
        if (app) {
            app.setContentWidth(document.documentElement.scrollWidth);
        }
    });
}(plaepub));
