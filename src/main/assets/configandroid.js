{
    "platform": "android",
    "pageTransition": "slide",
    "pageTransitionDuration": 300,
    "showPageNumbers": true,
    "showAds": true,
    "fontSize": 16,
    "categoryColors": {
        "default": "#212121"
    }
}
